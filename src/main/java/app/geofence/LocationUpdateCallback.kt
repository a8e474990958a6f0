package app.geofence

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.netmera.LocationOperationResult

/**
 * Saves the first location update through the manager, then stops the updates, since
 * retrieveLastLocationAndSave asks for one location.
 */
internal class LocationUpdateCallback(
    private val manager: GeofenceManager,
    private val result: LocationOperationResult,
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        val location = locationResult.lastLocation ?: return
        manager.updateLocation(location, result)
        manager.fusedLocationClient?.removeLocationUpdates(this)
    }
}
