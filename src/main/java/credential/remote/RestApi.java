/*
 * Declarative request interface that RestClient.create turns into a working client. Each call
 * takes a full URL and its own header map, so no base URL is needed.
 */
package credential.remote;

import com.huawei.hms.network.httpclient.Submit;
import com.huawei.hms.network.restclient.anno.Body;
import com.huawei.hms.network.restclient.anno.GET;
import com.huawei.hms.network.restclient.anno.HeaderMap;
import com.huawei.hms.network.restclient.anno.POST;
import com.huawei.hms.network.restclient.anno.Url;

import java.util.Map;

public interface RestApi {
    @GET
    Submit<String> requestGet(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * The body string is sent exactly as given, and no serialization happens here.
     */
    @POST
    Submit<String> requestPost(@Url String url, @HeaderMap Map<String, String> headers, @Body String body);
}
