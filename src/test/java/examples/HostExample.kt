/*
 * Acts as the host SDK for FcmProvider under Robolectric, printing what each call returns under
 * step labels A1 to A11. One object serves as both the location result and the logger, and it
 * prints every callback. The steps share state: the limit from A7 decides how many geofences A8
 * keeps, and the fix from A6 is the known location. A9 then reads the control region's id from
 * A8's registrations.
 */
package examples

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.ads.identifier.AdvertisingIdClient
import app.geofence.FcmProvider
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.netmera.GeofenceEventType
import com.netmera.LocationOperationResult
import com.netmera.NMProviderComponent
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the host SDK: creates FcmProvider and calls each job, printing what comes back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val host = object : LocationOperationResult, NetmeraLogger {
        override fun onFailure(message: String, isError: Boolean) = println("  failure: $message")
        override fun onLocationShouldBeSet(location: Location) = println("  location saved: ${location.latitude}, ${location.longitude}")
        override fun prepareLocationEvent(location: Location?) = println("  location event")
        override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) = println("  geofence event: $eventType $geofenceId")
        override fun i(message: String) = println("  log: $message")
        override fun e(message: String) = println("  error log: $message")
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The token request needs a default FirebaseApp.
        FirebaseApp.initializeApp(context)
        val provider: NMProviderComponent = FcmProvider(context)

        // One push with the "_nm" key, one without it, and a plain string, so A1 and A2 show each
        // path.
        val pushes = listOf(RemoteMessage("1234", mapOf("_nm" to "{\"id\":1}", "title" to "Hello")),
            RemoteMessage("1234", mapOf("title" to "Not ours")), "not a push")
        for (push in pushes) {
            println("A1 isNetmeraRemoteMsg: ${provider.isNetmeraRemoteMsg(push)}")
            provider.getBundleFromRemoteMsg(push) { sender, bundle, error -> println("A2 sender=$sender bundle=$bundle error=$error") }
        }
        provider.getDeviceToken("1234") { token, error -> println("A3 token=$token error=$error") }
        AdvertisingIdClient.setAdvertisingIdInfo("38400000-8cf0-11bd-b23e-10b96e40000d", false)
        provider.getAdId(context) { id, error -> println("A4 adId=$id error=$error") }
        // Clearing the info makes the second request report an error instead of an id.
        AdvertisingIdClient.setAdvertisingIdInfo(null, false)
        provider.getAdId(context) { id, error -> println("A4 adId=$id error=$error") }
        println("A5 version=${provider.getMainServiceVersionNr()} provider=${provider.getProvider()} market=${provider.getMarketUrl()}")

        println("A7 limit 3, then 0")
        // 3 is accepted and 0 is rejected with a log line, so the limit stays at 3.
        provider.setActiveGeofenceLimit(3, host, host)
        provider.setActiveGeofenceLimit(0, host, host)

        println("A6 retrieve the current location")
        // The request is already open when the fix arrives. Idling the main looper delivers the
        // fix, and LocationUpdateCallback saves it and stops the updates.
        provider.retrieveLastLocationAndSave(host)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.0; longitude = 29.0; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(here)
        shadowOf(Looper.getMainLooper()).idle()

        println("A8 monitor five geofences")
        // The geofences are given out of order. With the limit of 3, only near, mid and outer, at
        // about 111 m, 556 m and 1.1 km, are registered, plus the control region.
        val geofences = listOf("far" to 0.05, "near" to 0.001, "farther" to 0.1, "mid" to 0.005, "outer" to 0.01)
            .map { (id, north) -> NetmeraGeofence(id, 41 + north, 29.0, 100f) }
        provider.performLocationOperations(context, true, geofences, host, host)
        val registered = GeofencingClient.registered.values.flatten()
        registered.forEach { println("  registered ${it.requestId} at ${it.latitude}, ${it.longitude} radius ${it.radius} m") }

        println("A9 dwell in two geofences, then leave the control region and one geofence")
        provider.handleGeofenceTransition(GeofencingClient.transitionIntent(
            Geofence.GEOFENCE_TRANSITION_DWELL, here, -1, "near", "mid"), geofences, host, host)
        // The control region is the one registered id that matches no geofence in the list.
        val controlRegion = registered.first { region -> geofences.none { it.id == region.requestId } }.requestId
        // Leaving the control region restarts monitoring, and outer gets its EXIT event.
        provider.handleGeofenceTransition(GeofencingClient.transitionIntent(
            Geofence.GEOFENCE_TRANSITION_EXIT, here, -1, controlRegion, "outer"), geofences, host, host)

        println("A10 in-app review")
        provider.requestInAppReview(Robolectric.buildActivity(Activity::class.java).setup().get(), host)

        // The referrer's utm_source equals netmera, so it is reported back with no error.
        InstallReferrerClient.referrer = "utm_source=netmera&utm_medium=push"
        val done = CountDownLatch(1)
        provider.trackInstallReferrer(context, "utm_source", "netmera") { referrer, error ->
            println("A11 referrer=$referrer error=$error")
            done.countDown()
        }
        // Waits for the asynchronous callback so that its line prints before the test ends. The
        // result of the wait is not checked.
        done.await(10, TimeUnit.SECONDS)
    }
}
