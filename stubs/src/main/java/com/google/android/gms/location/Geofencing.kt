/*
 * Stand-in for Google Play services' geofencing API. The OS side keeps the geofences registered
 * under each PendingIntent, at most 100 for the app, and makes the Intent that it hands the app's
 * receiver on a transition; GeofencingEvent reads that Intent.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

private const val TRANSITION = "gms.geofence.transition"
private const val LOCATION = "gms.geofence.location"
private const val ERROR = "gms.geofence.error"
private const val IDS = "gms.geofence.ids"

class GeofencingClient internal constructor() {
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (registered.values.sumOf { it.size } + request.geofences.size > 100) {
            return Task.forException(ApiException(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES))
        }
        registered.getOrPut(pendingIntent) { ArrayList() } += request.geofences
        return Task.forResult(null)
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        registered.remove(pendingIntent)
        return Task.forResult(null)
    }

    companion object {
        /** The OS side: the app's geofences by the PendingIntent that they were added with. */
        val registered = HashMap<PendingIntent, MutableList<Geofence>>()

        /** The OS side: the Intent for a transition of the given geofences, or for an error code. */
        fun transitionIntent(transition: Int, location: Location?, errorCode: Int, vararg requestIds: String): Intent =
            Intent().putExtra(TRANSITION, transition).putExtra(LOCATION, location).putExtra(ERROR, errorCode)
                .putStringArrayListExtra(IDS, arrayListOf(*requestIds))
    }
}

class GeofencingEvent private constructor(intent: Intent) {
    val errorCode = intent.getIntExtra(ERROR, -1)
    val geofenceTransition = intent.getIntExtra(TRANSITION, -1)
    val triggeringGeofences: List<Geofence>? =
        intent.getStringArrayListExtra(IDS)?.map { Geofence.Builder().setRequestId(it).build() }
    @Suppress("DEPRECATION")
    val triggeringLocation: Location? = intent.getParcelableExtra(LOCATION)

    fun hasError() = errorCode != -1

    companion object {
        /** Null when the Intent holds no geofencing event. */
        fun fromIntent(intent: Intent): GeofencingEvent? = if (intent.hasExtra(TRANSITION)) GeofencingEvent(intent) else null
    }
}

class Geofence private constructor(
    val requestId: String, val latitude: Double, val longitude: Double, val radius: Float,
) {
    /**
     * Expiry, transition types, responsiveness and loitering delay only shape the alerts that the OS
     * raises by itself, which this stand-in doesn't: a run asks for each transition.
     */
    class Builder {
        private var id = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f

        fun setRequestId(requestId: String) = apply { id = requestId }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { this.latitude = latitude; this.longitude = longitude; this.radius = radius }
        fun setExpirationDuration(millis: Long) = this

        fun setTransitionTypes(transitionTypes: Int) = this
        fun setNotificationResponsiveness(millis: Int) = this
        fun setLoiteringDelay(millis: Int) = this

        fun build() = Geofence(id, latitude, longitude, radius)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>) {
    /** The initial trigger asks the OS for alerts at once, which this stand-in doesn't raise. */
    class Builder {
        private val geofences = ArrayList<Geofence>()

        fun setInitialTrigger(initialTrigger: Int) = this
        fun addGeofence(geofence: Geofence) = apply { geofences += geofence }
        fun addGeofences(list: List<Geofence>) = apply { geofences += list }
        fun build() = GeofencingRequest(geofences.toList())
    }

    companion object {
        const val INITIAL_TRIGGER_DWELL = 4
    }
}

object GeofenceStatusCodes {
    const val GEOFENCE_NOT_AVAILABLE = 1000
    const val GEOFENCE_TOO_MANY_GEOFENCES = 1001
    const val GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002
}
