/*
 * Stand-in for Google Play services' fused location API (the device's location service): the
 * client hands on to Android's LocationManager, so a location that the device gives arrives here.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getGeofencingClient(context: Context) = GeofencingClient()
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)!!
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest location that any enabled provider knows, or null. */
    val lastLocation: Task<Location>
        get() = Task.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        val provider = if (request.accuracy == LocationRequest.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
                else LocationManager.NETWORK_PROVIDER
        manager.requestLocationUpdates(provider, request.updateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}

class LocationRequest private constructor() {
    internal var accuracy = PRIORITY_BALANCED_POWER_ACCURACY
    internal var updateIntervalMillis = 3_600_000L

    fun setPriority(priority: Int) = apply { accuracy = priority }

    /** The update interval. */
    fun setInterval(millis: Long) = apply { updateIntervalMillis = millis }

    /** The fastest interval: LocationManager has no slot for it, so it changes nothing here. */
    fun setFastestInterval(millis: Long) = this

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)
