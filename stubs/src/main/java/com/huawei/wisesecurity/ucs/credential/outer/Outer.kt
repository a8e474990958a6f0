/* Stand-in for the credential SDK's outer interfaces, which this library implements or is handed. */
package com.huawei.wisesecurity.ucs.credential.outer

import android.content.Context
import credential.analytics.report.param.MapBuilder
import credential.base.core.exception.CredentialException
import java.io.IOException

fun interface GrsCapability {
    fun synGetGrsUrl(serviceName: String, key: String): String
}

fun interface HACapability {
    fun onEvent(context: Context, event: String, params: MapBuilder)
}

interface NetworkCapability {
    @Throws(CredentialException::class)
    fun initConfig(connectTimeout: Int, retryCount: Int)

    @Throws(IOException::class)
    fun get(params: NetworkRequest): NetworkResponse

    @Throws(IOException::class)
    fun post(params: NetworkRequest): NetworkResponse
}

class NetworkRequest(val url: String, val headers: Map<String, String>, val body: String?)

class NetworkResponse {
    var code = 0
    var headers: Map<String, List<String>> = emptyMap()
    var body: String? = null
}
