/* Stand-in for the secure kit's TLS socket factory and trust manager: the platform's default TLS and trust store. */
package com.huawei.secure.android.common.b

import android.content.Context
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class b_2 private constructor() {
    companion object {
        /** A TLS socket factory that trusts what e_2 trusts. */
        @JvmStatic
        fun b(context: Context): SSLSocketFactory =
            SSLContext.getInstance("TLS").apply { init(null, arrayOf(e_2(context)), null) }.socketFactory
    }
}

/** The platform's default X.509 trust manager. */
class e_2(context: Context) : X509TrustManager by defaultTrustManager()

private fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}
