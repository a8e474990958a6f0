/*
 * Stand-in for the network kit's HTTP client: real requests, handed on to OkHttp with the socket
 * factory, trust manager, hostname verifier, connect timeout and retry count that it is given.
 */
package com.huawei.hms.network.httpclient

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpClient private constructor(private val client: OkHttpClient, private val retries: Int) {
    class Builder {
        private val builder = OkHttpClient.Builder().retryOnConnectionFailure(false)
        private var retries = 0

        fun sslSocketFactory(factory: SSLSocketFactory, trustManager: X509TrustManager) =
            apply { builder.sslSocketFactory(factory, trustManager) }
        fun connectTimeout(millis: Int) = apply { builder.connectTimeout(millis.toLong(), TimeUnit.MILLISECONDS) }
        fun retryTimeOnConnectionFailure(times: Int) = apply { retries = times }
        fun hostnameVerifier(verifier: HostnameVerifier) = apply { builder.hostnameVerifier(verifier) }
        fun build() = HttpClient(builder.build(), retries)
    }

    /** Sends the request, again up to the retry count while it fails to connect. */
    fun execute(request: Request): Response<String> {
        var attempt = 0
        while (true) {
            try {
                client.newCall(request).execute().use {
                    val bytes = it.body!!.bytes()
                    val headers = it.headers.toMultimap()
                    return if (it.isSuccessful) Response(it.code, headers, String(bytes), null)
                    else Response(it.code, headers, null, ResponseBody(bytes))
                }
            } catch (e: IOException) {
                if (attempt++ >= retries) throw e
            }
        }
    }
}

fun interface Submit<T> {
    fun execute(): Response<T>
}

class Response<T>(val code: Int, val headers: Map<String, List<String>>, val body: T?, val errorBody: ResponseBody?) {
    val isSuccessful: Boolean get() = code in 200..299
}

class ResponseBody(private val bytes: ByteArray) {
    fun bytes() = bytes
}
