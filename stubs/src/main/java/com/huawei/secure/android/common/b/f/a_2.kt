/* Stand-in for the secure kit's strict hostname verifier: the host must match the certificate's names. */
package com.huawei.secure.android.common.b.f

import javax.net.ssl.HostnameVerifier
import okhttp3.internal.tls.OkHostnameVerifier

class a_2 : HostnameVerifier by OkHostnameVerifier
