/*
 * Stand-in for the Play Store's install referrer API: it answers with the referrer that a run's
 * own call sets for this install, and is unavailable while none is set.
 */
package com.android.installreferrer.api

import android.content.Context
import android.os.RemoteException

class InstallReferrerClient private constructor() {
    private var connected = false

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    fun startConnection(listener: InstallReferrerStateListener) {
        connected = referrer != null
        listener.onInstallReferrerSetupFinished(
            if (connected) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE)
    }

    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(referrer.takeIf { connected } ?: throw RemoteException("Not connected to the store"))

    fun endConnection() {
        connected = false
    }

    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    companion object {
        @Volatile
        var referrer: String? = null

        fun newBuilder(context: Context) = Builder()
    }
}

class ReferrerDetails(val installReferrer: String)

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}
