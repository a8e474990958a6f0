/*
 * Stand-in for the host SDK's types that this provider module implements, calls back or reads:
 * the host itself creates FcmProvider and calls it through NMProviderComponent.
 */
package com.netmera

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle

interface NMProviderComponent {
    fun isNetmeraRemoteMsg(remoteMessage: Any?): Boolean
    fun getBundleFromRemoteMsg(remoteMessage: Any?, remoteMessageResult: RemoteMessageResult)
    fun getDeviceToken(senderId: String, tokenResult: TokenResult)
    fun getAdId(context: Context, adIdResult: AdIdResult)
    fun getMainServiceVersionNr(): Int
    fun getProvider(): String
    fun getMarketUrl(): String
    fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult)
    fun setActiveGeofenceLimit(limit: Int, logger: NetmeraLogger, locationOperationResult: LocationOperationResult)
    fun performLocationOperations(context: Context, isLocationTrackingEnabled: Boolean,
        configGeofenceList: List<NetmeraGeofence>, logger: NetmeraLogger, locationOperationResult: LocationOperationResult)
    fun handleGeofenceTransition(intent: Intent?, geofences: List<NetmeraGeofence>, logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult)
    fun requestInAppReview(activity: Activity, logger: NetmeraLogger)
    fun trackInstallReferrer(context: Context, mDefaultParam: String?, mDefaultValue: String?,
        installReferrerResult: InstallReferrerResult)
}

fun interface RemoteMessageResult { fun onRemoteMessageParsed(senderId: String?, data: Bundle?, error: String?) }

fun interface TokenResult { fun onTokenReceived(token: String?, error: String?) }

fun interface AdIdResult { fun onAdIdReceived(adId: String?, error: String?) }

fun interface InstallReferrerResult { fun onInstallReferrerReceived(referrer: String?, error: String?) }

interface LocationOperationResult {
    fun onFailure(message: String, isError: Boolean = true)
    fun onLocationShouldBeSet(location: Location)
    fun prepareLocationEvent(location: Location?)
    fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType)
}

interface NetmeraLogger {
    fun i(message: String)
    fun e(message: String)
}

enum class GeofenceEventType { ENTER, EXIT }

class NetmeraGeofence(val id: String, val latitude: Double, val longitude: Double, val radius: Float)

/** The host's receiver of geofence transitions, which hands them to handleGeofenceTransition. */
open class NetmeraGeofenceReceiver : BroadcastReceiver() {
    /**
     * The body is empty in this stub, so any intent delivered here is dropped, unlike the host's
     * receiver described above, which passes transitions on to handleGeofenceTransition.
     */
    override fun onReceive(context: Context, intent: Intent) {}
}
