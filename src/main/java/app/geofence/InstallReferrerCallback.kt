package app.geofence

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.netmera.InstallReferrerResult

/**
 * Reports the install referrer once the store is connected, when it matches the default param
 * and value, and ends the connection. Every other outcome is reported as an error text.
 */
internal class InstallReferrerCallback(
    private val client: InstallReferrerClient,
    private val result: InstallReferrerResult,
    private val defaultParam: String?,
    private val defaultValue: String?,
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            result.onInstallReferrerReceived(null, "InstallReferrer is not available. Response code :: $responseCode")
        } else {
            try {
                val referrer = client.installReferrer.installReferrer
                // The value that the referrer gives for the default param is checked against the
                // default value.
                val value = ReferrerParser.parseParams(referrer)?.get(defaultParam)
                if (ReferrerParser.isReferrerMatch(value, defaultParam, defaultValue, defaultParam)) {
                    result.onInstallReferrerReceived(referrer, null)
                } else {
                    result.onInstallReferrerReceived(null, "InstallReferrer does not match $defaultParam=$defaultValue")
                }
            } catch (e: Exception) {
                result.onInstallReferrerReceived(null, "Failure on InstallReferrer occurred. Reason :: " + e.localizedMessage)
            }
        }
        client.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {
        result.onInstallReferrerReceived(null, "InstallReferrer service was disconnected.")
    }
}
