/*
 * Connects the SDK's provider interface to Firebase Cloud Messaging, Google Play services location
 * and geofencing, the advertising ID library, in-app review and the Install Referrer API. Push
 * payloads are recognised by an "_nm" data key and then copied into a Bundle. Tokens come from a
 * secondary FirebaseApp when a string resource names one, otherwise from the default instance. One
 * GeofenceManager holds the location state, and geofence transitions are either reported as
 * ENTER/EXIT events or restart monitoring when the manager's own region is left.
 */
package app.geofence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils

import androidx.ads.identifier.AdvertisingIdClient

import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.netmera.AdIdResult
import com.netmera.GeofenceEventType
import com.netmera.InstallReferrerResult
import com.netmera.LocationOperationResult
import com.netmera.NMProviderComponent
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraLogger
import com.netmera.RemoteMessageResult
import com.netmera.TokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FCM provider implementation.
 *
 * Covers geofence and push related functions.
 */
class FcmProvider(private val context: Context) : NMProviderComponent {

    /**
     * Shared by every location method here: its fusedLocationClient, maxRegionCount,
     * geofenceRequestId and context are read or changed by the methods below, so they all act on
     * one monitoring state.
     */
    private val geofenceController: GeofenceManager = GeofenceManager(context)

    /**
     * True only for an FCM RemoteMessage whose data map has the "_nm" key; any other object,
     * including null, gives false.
     */
    override fun isNetmeraRemoteMsg(remoteMessage: Any?): Boolean {
        return remoteMessage is RemoteMessage
                && remoteMessage.getData().containsKey("_nm")
    }

    /**
     * Each branch calls onRemoteMessageParsed exactly once, with either a sender and Bundle or an
     * error text, never both.
     */
    override fun getBundleFromRemoteMsg(remoteMessage: Any?, remoteMessageResult: RemoteMessageResult) {
        if (remoteMessage is RemoteMessage) {
            if (remoteMessage.getData() == null) {
                remoteMessageResult.onRemoteMessageParsed(
                        null,
                        null,
                        "Received push data is null!")
            } else {
                val bundle = Bundle()

                // Every data entry is copied as a string extra, so a payload {"_nm": "x", "a":
                // "1"} becomes a Bundle with the same two keys.
                for (key in remoteMessage.getData().keys) {
                    bundle.putString(key, remoteMessage.getData()[key])
                }

                remoteMessageResult.onRemoteMessageParsed(
                        remoteMessage.getFrom(),
                        bundle,
                        null)
            }
        } else {
            remoteMessageResult.onRemoteMessageParsed(
                    null,
                    null,
                    "Remote message does not belong to FCM.")
        }

    }

    /**
     * The secondary app name is looked up by resource name at runtime; getIdentifier returns 0
     * when no such string resource exists, which leaves the default FirebaseApp in use.
     */
    override fun getDeviceToken(senderId: String, tokenResult: TokenResult) {
        val resourceId = context.resources.getIdentifier(
                "secondaryFirebaseAppName", "string", context.packageName)

        var secondaryFirebaseApp: FirebaseApp? = null

        if (resourceId != 0) {
            val applicationName = context.resources.getString(resourceId)
            // An empty resource string is treated like a missing one.
            if (!TextUtils.isEmpty(applicationName)) {
                secondaryFirebaseApp = FirebaseApp.getInstance(applicationName)
            }
        }

        // The secondary app is used only when it was found and exposes a FirebaseMessaging
        // component; otherwise control falls to the default instance below.
        if (secondaryFirebaseApp != null && secondaryFirebaseApp.get(FirebaseMessaging::class.java) != null) {
            secondaryFirebaseApp.get(FirebaseMessaging::class.java).token
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            tokenResult.onTokenReceived(task.result, null)
                        } else {
                            // The base message is kept when the task has no exception or the
                            // exception has an empty localized message; otherwise the reason is
                            // appended after "Reason :: ".
                            var message = "Token cannot be retrieved for secondary FirebaseApp."
                            if (task.exception != null) {
                                val e = task.exception as Exception
                                if (!TextUtils.isEmpty(e.localizedMessage)) {
                                    message = "Token cannot be retrieved for secondary FirebaseApp. Reason :: " + e.localizedMessage
                                }
                            }
                            tokenResult.onTokenReceived(null, message)
                        }
                    })
        } else {
            // Same result handling as the secondary branch, except that the reason comes from the
            // exception's message rather than its localized message.
            FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            tokenResult.onTokenReceived(task.result, null)
                        } else {
                            var message = "Token cannot be retrieved for FirebaseApp."
                            if (task.exception != null) {
                                val e = task.exception as Exception
                                if (!TextUtils.isEmpty(e.message)) {
                                    message = "Token cannot be retrieved for FirebaseApp. Reason :: " + e.message
                                }
                            }
                            tokenResult.onTokenReceived(null, message)
                        }
                    })
        }
    }

    /**
     * Reports exactly one outcome through adIdResult: the ID, or one error text for limited ad
     * tracking, an all-zero ID, an unavailable provider, or a thrown exception.
     */
    override fun getAdId(context: Context, adIdResult: AdIdResult) {
        try {
            if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(context)) {
                val listenableFuture = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // get() blocks the calling thread until the advertising ID lookup finishes;
                // failures of the future arrive as exceptions and are caught below.
                val info = listenableFuture.get()

                if (info.isLimitAdTrackingEnabled) {
                    adIdResult.onAdIdReceived(null, "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.")
                } else if (info.id != "00000000-0000-0000-0000-000000000000") {
                    adIdResult.onAdIdReceived(info.id, null)
                } else {
                    adIdResult.onAdIdReceived(null, "AdId cannot be retrieved! Reason :: Check if 'com.google.android.gms.permission.AD_ID' permission exists!")
                }
            } else {
                adIdResult.onAdIdReceived(null, "AdId cannot be retrieved! Reason :: Advertising provider is not available.")
            }
        } catch (exc: Exception) {
            adIdResult.onAdIdReceived(null, "AdId cannot be retrieved! Error :: " + exc.message)
        }
    }

    override fun getMainServiceVersionNr(): Int {
        // This constant is the version code the Play services client library was built against,
        // not the version installed on the device.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
    }

    override fun getProvider(): String {
        return "google"
    }

    override fun getMarketUrl(): String {
        // The URL ends with "id=" so that a package name can be appended directly.
        return "https://play.google.com/store/apps/details?id="
    }

    override fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult) {
        // Asks for high-accuracy updates; LocationUpdateCallback receives the manager and the
        // result callback so it can store the location and report back.
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // Updates are delivered on the calling thread's looper. On a thread without one, or when
        // the manager has no fused client, nothing is requested and locationOperationResult is
        // never called.
        val looper = Looper.myLooper()
        if (looper != null) {
            geofenceController.fusedLocationClient?.requestLocationUpdates(
                    locationRequest,
                    LocationUpdateCallback(geofenceController, locationOperationResult),
                    looper)
        }
    }

    override fun setActiveGeofenceLimit(
            limit: Int,
            logger: NetmeraLogger,
            locationOperationResult: LocationOperationResult
    ) {
        // Accepts 1 to 95 inclusive: 95 is stored, while 0 or 100 is only logged and the previous
        // limit stays in place.
        if (limit < 1 || limit > 95) {
            logger.i("Geofence active limit must be between 1 and 95")
        } else {
            this.geofenceController.maxRegionCount = limit
        }
    }

    override fun performLocationOperations(
            context: Context,
            isLocationTrackingEnabled: Boolean,
            configGeofenceList: List<NetmeraGeofence>,
            logger: NetmeraLogger,
            locationOperationResult: LocationOperationResult
    ) {
        // Monitoring setup is delegated entirely to the manager, which is the same one later used
        // to restart monitoring on a controller-region exit.
        geofenceController.updateMonitoring(context, isLocationTrackingEnabled, configGeofenceList,
                logger, locationOperationResult)
    }

    override fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Application is in foreground or background and a geofence event triggered.
        val geofencingEvent = intent?.let { GeofencingEvent.fromIntent(it) }

        // The checks run in order: unparsable or missing intent, event error code, then missing or
        // empty triggering geofences. Each reports a failure and stops before any location or
        // event work.
        if (geofencingEvent == null) {
            locationOperationResult.onFailure(
                "Cannot handle geofence event",
                false)
            return
        } else if (geofencingEvent.hasError()) {
            locationOperationResult.onFailure("Geofence transition failure! :: " + geofencingEvent.errorCode)
            return
        } else if (geofencingEvent.triggeringGeofences == null || geofencingEvent.triggeringGeofences!!.isEmpty()) {
            locationOperationResult.onFailure(
                    "Geofence transition failure! Reason: No matching geofence!"
            )
            return
        }

        // The triggering location is passed to the manager before any events are prepared, so it
        // is stored even when the transition type is ignored below.
        geofenceController.updateLocation(geofencingEvent.triggeringLocation, locationOperationResult)

        val transition = geofencingEvent.geofenceTransition

        // Only DWELL and EXIT produce events. A plain ENTER transition reaches the else branch and
        // is dropped, so entering is reported only once a dwell fires.
        when (transition) {

            // Dwell transitions are reported as enter events.
            Geofence.GEOFENCE_TRANSITION_DWELL -> {
                for (triggeredGeofence in geofencingEvent.triggeringGeofences!!) {
                    logger.i("Send geofence ENTER event for id = "
                            + triggeredGeofence.requestId)
                    locationOperationResult.prepareGeofenceEvent(triggeredGeofence.requestId, GeofenceEventType.ENTER)
                }
                return
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                var needToRestart = false

                // The manager's own region is never reported as EXIT. For triggering ids [A,
                // controller], one EXIT event is sent for A and the restart flag is set.
                for (triggeredGeofence in geofencingEvent.triggeringGeofences!!) {
                    if (TextUtils.equals(triggeredGeofence.requestId,
                                    geofenceController.geofenceRequestId)) {
                        needToRestart = true
                        logger.i("Exited controller region. Restarting geofence monitoring!")
                    } else {
                        logger.i("Send geofence EXIT event for id = "
                                + triggeredGeofence.requestId)
                        locationOperationResult.prepareGeofenceEvent(triggeredGeofence.requestId, GeofenceEventType.EXIT)
                    }
                }

                // The restart runs once after the loop, however many controller matches there
                // were. It forces tracking on and uses the manager's stored context with the
                // geofence list passed to this method.
                if (needToRestart) {
                    geofenceController.updateMonitoring(geofenceController.context,
                            true, geofences, logger, locationOperationResult)
                }
                return
            }

            else -> return
        }
    }

    override fun requestInAppReview(activity: Activity, logger: NetmeraLogger) {
        InAppReviewHelper.requestReview(activity, logger)
    }

    override fun trackInstallReferrer(context: Context, mDefaultParam: String?, mDefaultValue: String?, installReferrerResult: InstallReferrerResult) {
        // The launch argument replaces the scope's Main dispatcher, so the client is built and
        // connected on Dispatchers.Default. The scope is not kept, so nothing here cancels the
        // job.
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Default) {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            try {
                // startConnection returns immediately, and the referrer outcome arrives later
                // through InstallReferrerCallback, which receives the client and the default
                // parameter and value.
                referrerClient.startConnection(
                    InstallReferrerCallback(
                        referrerClient,
                        installReferrerResult,
                        mDefaultParam,
                        mDefaultValue
                    )
                )
            } catch (e: Exception) {
                // If connecting throws, the failure is reported and the client connection is ended
                // here, because no callback will run for it.
                installReferrerResult.onInstallReferrerReceived(
                    null,
                    "Failure on InstallReferrer occurred. Reason :: " + e.localizedMessage
                )
                referrerClient.endConnection()
            }
        }
    }
}
