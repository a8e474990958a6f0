/*
 * Exercises FcmProvider through the NMProviderComponent interface under Robolectric: push
 * recognition and bundling, the token, the advertising id, provider names, location saving,
 * geofence monitoring and transitions, in-app review and install referrer tracking. The
 * geofencing, advertising id and install referrer clients used here keep static state, so setUp
 * resets it before each test builds a fresh provider. One object plays both the location result
 * and the logger. Every callback it gets is appended to events as a string, and the tests compare
 * that list with the expected order. Location tests feed positions through Robolectric's
 * LocationManager shadow and drain the main looper so that queued callbacks run.
 */
package app.geofence

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.ads.identifier.AdvertisingIdClient
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.netmera.GeofenceEventType
import com.netmera.LocationOperationResult
import com.netmera.NMProviderComponent
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraLogger
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var provider: NMProviderComponent
    /**
     * Shared log of everything the host receives. It starts empty in each test because JUnit
     * creates a new instance per test.
     */
    private val events = ArrayList<String>()
    /**
     * Each callback records a tagged string so expected lists can tell them apart: failures get
     * "failure: ", error logs get "error: ", geofence events give the type then the id, and info
     * logs keep their bare text.
     */
    private val host = object : LocationOperationResult, NetmeraLogger {
        override fun onFailure(message: String, isError: Boolean) { events += "failure: $message" }
        override fun onLocationShouldBeSet(location: Location) { events += "location ${location.latitude}" }
        override fun prepareLocationEvent(location: Location?) { events += "location event" }
        override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) { events += "$eventType $geofenceId" }
        override fun i(message: String) { events += message }
        override fun e(message: String) { events += "error: $message" }
    }

    // Geofences 111 m to 5.5 km north of (41, 29), each with a 100 m radius, given out of order.
    private val geofences = listOf(0.02, 0.001, 0.05, 0.01, 0.005).map { NetmeraGeofence("g$it", 41 + it, 29.0, 100f) }

    @Before
    fun setUp() {
        // The registrations, the advertising info and the referrer are static. Without this reset,
        // values left by an earlier test would carry into the next one.
        GeofencingClient.registered.clear()
        AdvertisingIdClient.setAdvertisingIdInfo(null, false)
        InstallReferrerClient.referrer = null
        provider = FcmProvider(context)
    }

    /**
     * Moves the device to the given latitude at longitude 29 and delivers the fix. The clock first
     * advances an hour so that any pending location request is past its interval. The time and
     * elapsed-realtime stamps carry the current time, and the final idle runs the callbacks posted
     * to the main looper, such as LocationUpdateCallback.
     */
    private fun deviceAt(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1)) // past any update interval
        this.latitude = latitude
        longitude = 29.0
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(this)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every geofence that GeofencingClient holds, across all registrations.
     */
    private fun registered() = GeofencingClient.registered.values.flatten()

    /**
     * Request id the provider gives its control region. Tests use it to tell that region apart
     * from the app's geofences.
     */
    private val controlRegionId = "netmeraGeofenceRequestId313"

    @Test
    fun recognisesOnlyPushesOfTheSdk() {
        // Only a RemoteMessage that carries the "_nm" key counts. A message without that key does
        // not, and neither does an object that is not a RemoteMessage, even the bare string "_nm".
        assertTrue(provider.isNetmeraRemoteMsg(RemoteMessage("1", mapOf("_nm" to "{}"))))
        assertFalse(provider.isNetmeraRemoteMsg(RemoteMessage("1", mapOf("title" to "hi"))))
        assertFalse(provider.isNetmeraRemoteMsg("_nm"))
    }

    @Test
    fun turnsPushIntoBundleOrReportsWhyNot() {
        val results = ArrayList<String>()
        // Formats each callback as the sender, the bundle's keys sorted with their values, and the
        // error, so one string captures all three arguments. Null parts print as "null".
        val result = { sender: String?, bundle: android.os.Bundle?, error: String? ->
            results += "$sender ${bundle?.keySet()?.sorted()?.map { "$it=${bundle.getString(it)}" }} $error"
        }
        provider.getBundleFromRemoteMsg(RemoteMessage("42", mapOf("_nm" to "{}", "title" to "hi")), result)
        // A message with null data gives no sender and the null-data error. An object that is not
        // a RemoteMessage gives the FCM error.
        provider.getBundleFromRemoteMsg(RemoteMessage("42", null), result)
        provider.getBundleFromRemoteMsg(Any(), result)
        assertEquals(listOf("42 [_nm={}, title=hi] null", "null null Received push data is null!",
            "null null Remote message does not belong to FCM."), results)
    }

    @Test
    fun givesTheDefaultAppsToken() {
        // FirebaseMessaging needs a default FirebaseApp. The token handed back must be the default
        // app's token, whatever sender id is passed.
        FirebaseApp.initializeApp(context)
        var token: String? = null
        provider.getDeviceToken("sender") { t, error -> token = t; assertNull(error) }
        assertEquals(FirebaseMessaging.getInstance().token.result, token)
        assertTrue(token!!.isNotEmpty())
    }

    @Test
    fun givesTheAdvertisingIdUnlessTheDeviceWithholdsIt() {
        val results = ArrayList<String?>()
        // Each call appends the id when there is one and the error text otherwise, so results
        // holds one entry per call.
        fun ask() = provider.getAdId(context) { id, error -> results += id ?: error }
        // With no advertising info set, the provider reports that the advertising provider is not
        // available.
        ask()
        AdvertisingIdClient.setAdvertisingIdInfo("38400000-8cf0-11bd-b23e-10b96e40000d", false)
        ask()
        // The same id with the limit flag set is withheld, with the Limit Ad Tracking reason.
        AdvertisingIdClient.setAdvertisingIdInfo("38400000-8cf0-11bd-b23e-10b96e40000d", true)
        ask()
        AdvertisingIdClient.setAdvertisingIdInfo("00000000-0000-0000-0000-000000000000", false)
        ask()
        assertEquals(listOf("AdId cannot be retrieved! Reason :: Advertising provider is not available.",
            "38400000-8cf0-11bd-b23e-10b96e40000d",
            "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.",
            "AdId cannot be retrieved! Reason :: Check if 'com.google.android.gms.permission.AD_ID' permission exists!"),
            results)
    }

    @Test
    fun namesItsProvider() {
        // The version is the Play services client constant. The market URL ends in "id=", the
        // query parameter that a package name follows.
        assertEquals(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, provider.getMainServiceVersionNr())
        assertEquals("google", provider.getProvider())
        assertEquals("https://play.google.com/store/apps/details?id=", provider.getMarketUrl())
    }

    @Test
    fun savesOneCurrentLocation() {
        // Only the first fix is saved. LocationUpdateCallback stores one update and then removes
        // itself from the fused client, so 41.6 never reaches the host.
        provider.retrieveLastLocationAndSave(host)
        deviceAt(41.5)
        deviceAt(41.6)
        assertEquals(listOf("location 41.5"), events)
    }

    @Test
    fun monitorsTheNearestGeofencesWithinTheLimitAndAControlRegion() {
        // The device is placed at (41, 29) before the limit is set and the operations run, so the
        // distances in the asserts are measured from there.
        deviceAt(41.0)
        // The five geofences lie about 111 m, 556 m, 1.1 km, 2.2 km and 5.5 km away. With a limit
        // of 3, only the three nearest are kept, and the control region comes first.
        provider.setActiveGeofenceLimit(3, host, host)
        provider.performLocationOperations(context, true, geofences.toMutableList(), host, host)

        assertEquals(listOf(controlRegionId, "g0.001", "g0.005", "g0.01"), registered().map { it.requestId })
        val control = registered()[0]
        // The control region is centred on the device and reaches the inner edge of the farthest
        // kept geofence. 41.01 is about 1110 m north, and subtracting its 100 m radius gives about
        // 1010 m, checked to within half a metre.
        val farthestKept = FloatArray(1).also { Location.distanceBetween(41.0, 29.0, 41.01, 29.0, it) }[0] - 100
        assertEquals(farthestKept, control.radius, 0.5f)
        assertEquals(listOf(41.0, 29.0), listOf(control.latitude, control.longitude))
        // The known location is also saved and reported as an event, and the add is logged.
        assertTrue(events.containsAll(listOf("location 41.0", "location event", "Control geofence was added!")))
    }

    @Test
    fun asksForOneFreshLocationWhenNoneIsKnown() {
        // No location is known yet, so the call asks for a fix. Only the first delivered fix,
        // 41.0, is saved and turned into a location event, and the later 41.5 is dropped.
        provider.performLocationOperations(context, true, geofences, host, host)
        deviceAt(41.0)
        deviceAt(41.5)
        assertEquals(listOf("location 41.0", "location event"), events.filter { it.startsWith("location") })
    }

    @Test
    fun keepsTheLimitWithinOneTo95() {
        deviceAt(41.0)
        // 4 is accepted. 0 and 96 fall outside 1 to 95, so each is reported once and the limit
        // stays at 4. Four geofences plus the control region make five.
        provider.setActiveGeofenceLimit(4, host, host)
        provider.setActiveGeofenceLimit(0, host, host)
        provider.setActiveGeofenceLimit(96, host, host)
        provider.performLocationOperations(context, true, geofences, host, host)
        assertEquals(5, registered().size)
        assertEquals(2, events.count { it == "Geofence active limit must be between 1 and 95" })

        GeofencingClient.registered.clear()
        // At 95 all five geofences fit, and the assert shows that no control region is added then.
        provider.setActiveGeofenceLimit(95, host, host)
        provider.performLocationOperations(context, true, geofences, host, host)
        assertEquals(5, registered().size)
        assertFalse(registered().any { it.requestId == controlRegionId })
    }

    @Test
    fun monitorsNothingWithoutTrackingAndReportsTheStatusOfAFailedAdd() {
        deviceAt(41.0)
        // With tracking off nothing is registered, even though a location is known.
        provider.performLocationOperations(context, false, geofences, host, host)
        assertTrue(registered().isEmpty())

        // 99 other geofences already occupy GeofencingClient, so adding ours goes over the
        // platform's limit of 100 geofences per app. The failure then carries the
        // too-many-geofences text.
        val others = GeofencingRequest.Builder()
            .addGeofences((1..99).map { Geofence.Builder().setRequestId("other$it").build() }).build()
        val pendingIntent = PendingIntent.getBroadcast(context, 1, Intent("other"), PendingIntent.FLAG_IMMUTABLE)
        LocationServices.getGeofencingClient(context).addGeofences(others, pendingIntent)
        provider.performLocationOperations(context, true, geofences, host, host)
        assertTrue(events.contains("failure: Add Geofence failure. " + context.getString(com.netmera.nmfcm.R.string.nmfcm_geo_too_many_geofences)))
    }

    @Test
    fun handlesDwellAsEnterAndExitOfTheControlRegionAsRestart() {
        deviceAt(41.0)
        // The limit of 3 matters for the second half, where the restart registers three geofences
        // plus the control region.
        provider.setActiveGeofenceLimit(3, host, host)
        val here = Location("").apply { latitude = 41.001; longitude = 29.0 }
        // A dwell in two geofences at 41.001. The transition location is saved first, then each id
        // is logged and sent as an ENTER event, in the order given.
        provider.handleGeofenceTransition(GeofencingClient.transitionIntent(
            Geofence.GEOFENCE_TRANSITION_DWELL, here, -1, "g0.001", "g0.005"), geofences, host, host)
        assertEquals(listOf("location 41.001", "Send geofence ENTER event for id = g0.001", "ENTER g0.001",
            "Send geofence ENTER event for id = g0.005", "ENTER g0.005"), events)

        events.clear()
        // Leaving the control region restarts monitoring and sends no event for that region. The
        // other id in the same transition still gets its EXIT event.
        provider.handleGeofenceTransition(GeofencingClient.transitionIntent(
            Geofence.GEOFENCE_TRANSITION_EXIT, here, -1, controlRegionId, "g0.01"), geofences, host, host)
        assertTrue(events.containsAll(listOf("Exited controller region. Restarting geofence monitoring!", "EXIT g0.01")))
        assertFalse(events.contains("EXIT ${controlRegionId}"))
        assertEquals(4, registered().size)
    }

    @Test
    fun reportsTransitionsThatCannotBeHandled() {
        val far = Location("").apply { latitude = 100.0; longitude = 29.0 }
        val exit = Geofence.GEOFENCE_TRANSITION_EXIT
        // The expected failures come in this order. A null intent and an intent without geofencing
        // data give the generic failure. An error code is reported with its value (1000 is
        // GEOFENCE_NOT_AVAILABLE). A transition with no ids gives "No matching geofence". An id
        // missing from the list is still sent as an EXIT event, and no location entry appears for
        // these exits.
        listOf(null, Intent(), GeofencingClient.transitionIntent(exit, far, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "g"),
            GeofencingClient.transitionIntent(exit, far, -1), GeofencingClient.transitionIntent(exit, far, -1, "g"))
            .forEach { provider.handleGeofenceTransition(it, geofences, host, host) }
        assertEquals(listOf("failure: Cannot handle geofence event", "failure: Cannot handle geofence event",
            "failure: Geofence transition failure! :: 1000",
            "failure: Geofence transition failure! Reason: No matching geofence!",
            "Send geofence EXIT event for id = g", "EXIT g"), events)
    }

    @Test
    fun requestsAnInAppReview() {
        // The activity is driven through its full lifecycle before the review is asked for. Here
        // the flow completes, and InAppReviewHelper logs exactly one line.
        provider.requestInAppReview(Robolectric.buildActivity(Activity::class.java).setup().get(), host)
        assertEquals(listOf("In-app review flow was completed."), events)
    }

    /**
     * Runs trackInstallReferrer and waits up to ten seconds, because the callback arrives after
     * the client connects rather than within the call. It returns [referrer, error], and the
     * assert fails the test if no callback comes.
     */
    private fun trackReferrer(param: String?, value: String?): List<String?> {
        val latch = CountDownLatch(1)
        val result = ArrayList<String?>()
        provider.trackInstallReferrer(context, param, value) { referrer, error ->
            result += listOf(referrer, error)
            latch.countDown()
        }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun tracksTheInstallReferrerThatMatches() {
        InstallReferrerClient.referrer = "utm_source=netmera&utm_medium=push"
        // The referrer's utm_source is netmera, so InstallReferrerCallback passes the whole
        // referrer string back with no error.
        assertEquals(listOf("utm_source=netmera&utm_medium=push", null), trackReferrer("utm_source", "netmera"))
    }

    @Test
    fun reportsAReferrerThatIsMissingOrDoesNotMatch() {
        // With no referrer set, the connection reports a non-OK response code (1 here), so no
        // referrer string is read.
        assertEquals(listOf(null, "InstallReferrer is not available. Response code :: 1"), trackReferrer("utm_source", "netmera"))
        InstallReferrerClient.referrer = "utm_source=other"
        assertEquals(listOf(null, "InstallReferrer does not match utm_source=netmera"), trackReferrer("utm_source", "netmera"))
        // "%zz" is not a valid percent escape, so parseParams throws and InstallReferrerCallback
        // reports it from its catch branch. Only the null referrer is checked, because the error
        // text comes from the exception.
        InstallReferrerClient.referrer = "utm_source=%zz"
        assertEquals(null, trackReferrer("utm_source", "netmera")[0])
    }

    @Test
    fun parsesReferrerParams() {
        // An empty referrer gives null, not an empty map.
        assertNull(ReferrerParser.parseParams(""))
        // Escapes are decoded before splitting: "c%3D0%26c%3D3" becomes "c=0&c=3", so c is set
        // twice and 3 wins. "a=1=2" keeps only 1, and a key with no "=" maps to null.
        assertEquals(mapOf("a" to "1", "b" to null, "c" to "3"), ReferrerParser.parseParams("a=1=2&b&c%3D0%26c%3D3"))
        assertThrows(IllegalArgumentException::class.java) { ReferrerParser.parseParams("a=%zz") }
    }

    @Test
    fun matchesReferrersOnlyByTheCheckedValueAndKey() {
        // By these cases, a null last argument matches even with no value. Otherwise the last
        // argument must equal the key and the trimmed value must equal the expected one, and a
        // null expected value does not match.
        assertTrue(ReferrerParser.isReferrerMatch(null, "key", "value", null))
        assertTrue(ReferrerParser.isReferrerMatch(" value ", "key", "value", "key"))
        assertFalse(ReferrerParser.isReferrerMatch("value", "key", "value", "value"))
        assertFalse(ReferrerParser.isReferrerMatch("other", "key", "value", "key"))
        assertFalse(ReferrerParser.isReferrerMatch("value", "key", null, "key"))
    }
}
