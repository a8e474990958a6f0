/*
 * Implements the credential network capability on top of NetworkKit's RestClient. initConfig
 * builds a TLS-configured HttpClient and a RestApi proxy. get and post then turn a NetworkRequest
 * into a RestApi call and the result into a NetworkResponse. initConfig must succeed before get or
 * post is called, because restClient stays null until then. Both request methods copy the status
 * code and headers and read the body from either the success or the error stream.
 */
package credential.remote;

import android.content.Context;

import com.huawei.hms.network.NetworkKit;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.restclient.RestClient;
import com.huawei.secure.android.common.b.b_2;
import com.huawei.secure.android.common.b.e_2;
import com.huawei.secure.android.common.b.f.a_2;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkCapability;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkRequest;
import com.huawei.wisesecurity.ucs.credential.outer.NetworkResponse;

import credential.base.core.exception.CredentialException;
import credential.base.core.log.CredentialLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class RemoteNetworkCapability implements NetworkCapability {
    private Context context;
    /**
     * Assigned only by initConfig, so calling get or post first throws a NullPointerException.
     */
    private RestApi restClient;

    @Override
    public void initConfig(int connectTimeout, int retryCount) throws CredentialException {
        try {
            NetworkKit.Callback callback = new InitCallback(this);
            // NetworkKit is initialized with the stored context before any client is built, and an
            // exception from this step or any later one is wrapped in a single
            // CredentialException.
            NetworkKit.init(context, callback);
            SSLSocketFactory sslSocketFactory = b_2.b(context);
            X509TrustManager trustManager = new e_2(context);
            // The connect timeout and retry count come straight from the caller, while the socket
            // factory, trust manager and hostname verifier are fixed for this client.
            HttpClient httpClient = new HttpClient.Builder().sslSocketFactory(sslSocketFactory, trustManager)
                    .connectTimeout(connectTimeout).retryTimeOnConnectionFailure(retryCount).hostnameVerifier(new a_2())
                    .build();

            // RestClient generates the RestApi implementation from its annotations, so the shape
            // of each request is defined in RestApi.
            restClient = new RestClient.Builder().httpClient(httpClient).build()
                    .create(RestApi.class);
        } catch (Exception e) {
            String msg = "RemoteRestClient init failed, " + e.getMessage();
            CredentialLog.error("RemoteRestClient", msg);
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new CredentialException(2001L, msg);
        }
    }

    public RemoteNetworkCapability(Context context) {
        this.context = context;
    }

    @Override
    public NetworkResponse get(NetworkRequest params) throws IOException {
        NetworkResponse response = new NetworkResponse();
        // Any IOException thrown by execute propagates to the caller without being caught.
        Response<String> httpResponse = restClient.requestGet(params.getUrl(), params.getHeaders()).execute();
        response.setCode(httpResponse.getCode());
        response.setHeaders(httpResponse.getHeaders());
        response.setBody(readBody(httpResponse));
        return response;
    }

    @Override
    public NetworkResponse post(NetworkRequest params) throws IOException {
        NetworkResponse response = new NetworkResponse();
        Response<String> httpResponse = restClient.requestPost(params.getUrl(), params.getHeaders(),
                params.getBody()).execute();
        response.setCode(httpResponse.getCode());
        response.setHeaders(httpResponse.getHeaders());
        response.setBody(readBody(httpResponse));
        return response;
    }

    /**
     * Unsuccessful responses carry their text in the error body, so those bytes are decoded as
     * UTF-8; a 404, for example, returns its error text instead of the regular body.
     */
    private String readBody(Response<String> response) throws IOException{
        return response.isSuccessful() ? response.getBody() :
                new String(response.getErrorBody().bytes(), StandardCharsets.UTF_8);
    }


}
