/*
 * Stand-in for the network kit's REST client: create() builds an interface from its annotations,
 * and each call sends its request through the HttpClient that it was given.
 */
package com.huawei.hms.network.restclient

import com.huawei.hms.network.httpclient.HttpClient
import com.huawei.hms.network.httpclient.Submit
import com.huawei.hms.network.restclient.anno.Body
import com.huawei.hms.network.restclient.anno.HeaderMap
import com.huawei.hms.network.restclient.anno.POST
import com.huawei.hms.network.restclient.anno.Url
import java.lang.reflect.Proxy
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RestClient private constructor(private val httpClient: HttpClient) {
    class Builder {
        private var httpClient: HttpClient? = null

        fun httpClient(client: HttpClient) = apply { httpClient = client }
        fun build() = RestClient(requireNotNull(httpClient) { "httpClient is not set" })
    }

    fun <T> create(service: Class<T>): T = service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        val request = Request.Builder()
        var body = ""
        // Only the first annotation on each parameter is read, and a Body argument must already be
        // a String, with no conversion; the network kit's own client converts bodies through
        // converter factories.
        method.parameterAnnotations.forEachIndexed { i, annotations ->
            when (annotations.firstOrNull()) {
                is Url -> request.url(args[i] as String)
                is HeaderMap -> (args[i] as Map<*, *>).forEach { (name, value) -> request.header("$name", "$value") }
                is Body -> body = args[i] as String
            }
        }
        if (method.isAnnotationPresent(POST::class.java)) request.post(body.toRequestBody())
        Submit { httpClient.execute(request.build()) }
    })
}
