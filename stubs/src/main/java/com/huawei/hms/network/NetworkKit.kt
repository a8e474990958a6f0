/* Stand-in for the network kit's start: the HTTP client that the stand-in hands on to needs no start of its own. */
package com.huawei.hms.network

import android.content.Context

object NetworkKit {
    @JvmStatic
    fun init(context: Context, callback: Callback) {}

    open class Callback
}
