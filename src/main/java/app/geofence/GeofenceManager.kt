/*
 * Registers circular geofences with the fused location platform for the regions nearest the device
 * and keeps them in step with its location. Calls enter through updateMonitoring, which obtains a
 * location (cached, last known, or from a one-off high-accuracy update) and then calls
 * refreshGeofences. That method removes every geofence tied to the shared PendingIntent and, once
 * removal finishes, sorts the list by distance to each region's edge. It keeps at most
 * maxRegionCount regions and registers them. When regions are dropped, it also adds an exit-only
 * control circle around the device that covers every kept region's edge.
 */
package app.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Looper

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.netmera.LocationOperationResult
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraGeofenceReceiver
import com.netmera.NetmeraLogger
import com.netmera.nmfcm.R

import java.util.Collections

/**
 * Keeps state across calls: the last accepted location, whether refreshing is allowed, and one
 * broadcast PendingIntent that every add and remove call uses.
 */
internal class GeofenceManager(internal val context: Context) {

    /**
     * Gates refreshGeofences; while false, refreshes do nothing and no geofences are removed or
     * added.
     */
    private var controlRegionEnabled: Boolean = false
    /**
     * Both delays are in milliseconds and are applied to every configured geofence built in
     * onGeofenceRegionsReady.
     */
    private val notificationResponsiveness = 20000
    private val loiteringDelay = 20000
    /**
     * Concatenation gives the fixed id "netmeraGeofenceRequestId313", which is used only for the
     * control region so that it stays apart from the configured geofence ids.
     */
    internal val geofenceRequestId = "netmeraGeofenceRequestId" + 313
    private val intervalMillis = 10000L
    private val fastestIntervalMillis = 2000L
    /**
     * Cap on how many configured regions are registered. Lists longer than this are cut to the
     * nearest regions, and a control region is added.
     */
    internal var maxRegionCount: Int = 90
    private val settings: GeofenceSettings = GeofenceSettings(context)

    /**
     * Set only through updateLocation. Once set, fetchLocationAndAdd reuses it instead of asking
     * for a new fix.
     */
    private var lastLocation: Location? = null
    internal val fusedLocationClient: FusedLocationProviderClient? = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Built once, with a fixed request code and intent, so removeGeofences targets exactly the
     * geofences that addGeofences registered.
     */
    private val geofencePendingIntent: PendingIntent? = run {
        val intent = Intent(context, NetmeraGeofenceReceiver::class.java)
        PendingIntent.getBroadcast(context, 313, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun updateMonitoring(
        context: Context,
        controlRegion: Boolean,
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult,
    ) {
        // A stored flag can enable refreshing even when this call passes false, but monitoring
        // only starts here when controlRegion is true.
        this.controlRegionEnabled = controlRegion || settings.preferences.getBoolean("a1", false)
        if (!controlRegion) {
            return
        }
        fetchLocationAndAdd(configGeofenceList, logger, locationOperationResult)
    }

    private fun onLastLocationFailed(
        result: LocationOperationResult,
        exception: Exception,
    ) {
        result.onFailure("Last location cannot be retrieved. Reason :: ${exception.localizedMessage}")
    }

    private fun getErrorMessage(
        context: Context,
        code: Int,
    ): String = when (code) {
        GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> {
            context.getString(R.string.nmfcm_geo_not_available)
        }
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> {
            context.getString(R.string.nmfcm_geo_too_many_geofences)
        }
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> {
            context.getString(R.string.nmfcm_geo_too_many_pending_intents)
        }
        else -> {
            context.getString(R.string.nmfcm_geo_unknown_error)
        }
    }

    /**
     * Accepts coordinates inside the inclusive ranges ±90 latitude and ±180 longitude. Anything
     * else leaves lastLocation and the result callback untouched.
     */
    internal fun updateLocation(
        location: Location?,
        result: LocationOperationResult,
    ) {
        if (location == null || location.latitude < -90 || location.latitude > 90 || location
                .longitude < -180 || location.longitude > 180) {
            // Ignore missing or out-of-range coordinates
            return
        }
        lastLocation = location
        result.onLocationShouldBeSet(location)
    }

    @SuppressLint("MissingPermission")
    internal fun addGeofences(
        request: GeofencingRequest,
        controlGeofence: Boolean,
        logger: NetmeraLogger,
        result: LocationOperationResult,
    ) {
        // Catches exceptions thrown synchronously by the client call, such as a missing location
        // permission. Asynchronous failures arrive through the failure listener instead.
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            // If no PendingIntent exists, nothing is registered and neither the success nor the
            // failure callback runs.
            if (geofencePendingIntent != null) {
                geofencingClient.addGeofences(request, geofencePendingIntent)
                    .addOnSuccessListener { onGeofencesAdded(controlGeofence, logger, it) }
                    .addOnFailureListener { exception -> onAddGeofencesFailed(logger, result, exception) }
            }
        } catch (e: Exception) {
            val logMsg = "Add Geofence exception was caught"
            result.onFailure("$logMsg. Geofence monitoring cannot be started.\n${e.localizedMessage}")
        }
    }

    private fun onAddGeofencesFailed(
        logger: NetmeraLogger,
        result: LocationOperationResult,
        exception: Exception,
    ) {
        val logMsg = "Add Geofence failure"
        var errorMsg = context.getString(R.string.nmfcm_geo_unknown_error)
        // Only an ApiException carries a geofence status code that getErrorMessage can map to a
        // localized text. Other exceptions keep the generic unknown-error text in the result but
        // log their own message.
        if (exception is ApiException) {
            errorMsg = getErrorMessage(context, exception.statusCode)
            logger.e("Geofences could not be added. Check for background permissions.\n$errorMsg")
        } else {
            logger.e("Geofences could not be added. \n " + exception.localizedMessage)
        }

        result.onFailure("$logMsg. $errorMsg")
    }

    private fun onGeofencesAdded(
        controlGeofence: Boolean,
        logger: NetmeraLogger,
        voidResult: Void?,
    ) {
        logger.i(if (controlGeofence) "Control geofence was added!" else "New geofence list were added into the OS.")
    }

    internal fun removeGeofences(
        listener: OnCompleteListener<Void>,
        logger: NetmeraLogger,
        result: LocationOperationResult,
    ) {
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            if (geofencePendingIntent != null) {
                // Removes every geofence registered through this PendingIntent, including any
                // earlier control region. The complete listener fires on failure too, so it must
                // check whether the task succeeded.
                geofencingClient.removeGeofences(geofencePendingIntent)
                    .addOnCompleteListener(listener)
                    .addOnFailureListener { exception -> onGeofencesRemoveFailed(logger, result, exception) }
            }
        } catch (e: Exception) {
            val errorMsg = "Geofence removing was failed"
            result.onFailure("$errorMsg. Geofence monitoring cannot be removed. \n${e.localizedMessage}")
        }
    }

    private fun onGeofencesRemoveFailed(
        logger: NetmeraLogger,
        result: LocationOperationResult,
        exception: Exception,
    ) {
        val errorMsg = "Geofence removing was failed"
        var geofenceErrorMsg = context.getString(R.string.nmfcm_geo_unknown_error)
        if (exception is ApiException) {
            geofenceErrorMsg = getErrorMessage(context, exception.statusCode)
            logger.e("Geofence monitoring cannot be removed. \n$geofenceErrorMsg")
        } else {
            logger.e("Geofence monitoring cannot be removed. \n$exception")
        }
        result.onFailure("$errorMsg. $geofenceErrorMsg")
    }

    private fun sortGeofences(
        list: List<NetmeraGeofence>,
        result: LocationOperationResult,
    ) {
        // Without a known location there is nothing to measure against. The list keeps its given
        // order, and the caller still registers regions from it.
        if (lastLocation == null) {
            result.onFailure("Geofence regions cannot be sorted because location is not known!", false)
            return
        }

        // Sorts in place by how far the device is from each circle's edge, whether it is inside or
        // outside. Example: a region 1000 m away with radius 300 scores 700, and one 200 m away
        // with radius 500 scores 300, so the second comes first.
        Collections.sort(list) { o1, o2 ->
            val targetLocation1 = Location("")
            targetLocation1.latitude = o1.latitude
            targetLocation1.longitude = o1.longitude
            val targetLocation2 = Location("")
            targetLocation2.latitude = o2.latitude
            targetLocation2.longitude = o2.longitude

            val error1 = Math.abs(lastLocation!!.distanceTo(targetLocation1) - o1.radius)
            val error2 = Math.abs(lastLocation!!.distanceTo(targetLocation2) - o2.radius)

            when {
                error1 > error2 -> 1
                error1 < error2 -> -1
                else -> 0
            }
        }
    }

    private fun onGeofenceRegionsReady(
        list: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        result: LocationOperationResult,
        task: Task<Void>,
    ) {
        // A failed removal leaves the old geofences in place, so nothing new is added.
        if (task.isSuccessful) {
            var selectedList = list
            if (selectedList.isNotEmpty()) {
                sortGeofences(selectedList, result)

                var controlRegionRequest: GeofencingRequest? = null
                // The control region is built only when regions are dropped, and the saved
                // control-region state is updated only in that case.
                if (selectedList.size > maxRegionCount) {
                    val totalListCount = selectedList.size
                    logger.i("Select nearest $maxRegionCount regions among total $totalListCount regions.")
                    // Keeps the maxRegionCount regions whose edges are nearest, since the list was
                    // sorted just above.
                    selectedList = selectedList.subList(0, maxRegionCount)

                    // ControlRegion can be created after prioritize all geofences.
                    if (lastLocation == null) {
                        result.onFailure("Controller region cannot be created because location is not known!", false)
                    } else {
                        var maximumError = Float.MIN_VALUE
                        // Finds the largest edge distance among the kept regions. Example: if the
                        // farthest kept edge is 4500 m away, the control circle gets a 4500 m
                        // radius around the device.
                        selectedList.forEach { geofence: NetmeraGeofence ->
                            val targetLocation = Location("")
                            targetLocation.latitude = geofence.latitude
                            targetLocation.longitude = geofence.longitude
                            val error = Math.abs(lastLocation!!.distanceTo(targetLocation) - geofence.radius)
                            if (error > maximumError) {
                                maximumError = error
                            }
                        }
                        // The control circle never expires and reports only exits, which means the
                        // device has moved beyond the area that the kept regions were chosen for.
                        val geofence = Geofence.Builder()
                            .setRequestId(geofenceRequestId)
                            .setCircularRegion(lastLocation!!.latitude, lastLocation!!.longitude, maximumError)
                            .setExpirationDuration(-1)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build()
                        controlRegionRequest = GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                            .addGeofence(geofence)
                            .build()
                    }

                    if (controlRegionRequest != null) {
                        // The control region is submitted in its own request, separate from the
                        // configured regions. Its success is logged with the control message.
                        addGeofences(controlRegionRequest, true, logger, result)
                        settings.saveControlRegionState(true)
                    } else {
                        settings.saveControlRegionState(false)
                    }
                }

                val newList = arrayListOf<Geofence>()
                selectedList.forEach { geofence: NetmeraGeofence ->
                    if (geofence.radius > 0) {
                        val newGeofence = Geofence.Builder()
                            .setRequestId(geofence.id)
                            .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radius)
                            .setExpirationDuration(-1)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setNotificationResponsiveness(notificationResponsiveness)
                            .setLoiteringDelay(loiteringDelay)
                            .build()
                        newList.add(newGeofence)
                    }
                }

                // If every selected region was skipped, no request is sent and no success is
                // logged.
                if (newList.isNotEmpty()) {
                    val request = GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                        .addGeofences(newList)
                        .build()
                    addGeofences(request, false, logger, result)
                }
            }
        }
    }

    fun refreshGeofences(
        list: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        result: LocationOperationResult,
    ) {
        if (controlRegionEnabled) {
            // Removal must finish before adding. Otherwise new geofences would be stacked on the
            // old ones under the same PendingIntent and could hit the platform's geofence limit.
            removeGeofences({ task: Task<Void> -> onGeofenceRegionsReady(list, logger, result, task) }, logger, result)
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLocationAndAdd(
        list: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        result: LocationOperationResult,
    ) {
        // The first call fetches a location. Later calls reuse lastLocation and go straight to
        // refreshing.
        if (lastLocation == null) {
            fusedLocationClient?.lastLocation?.let { task ->
                task.addOnSuccessListener { location ->
                    if (location != null) {
                        updateLocation(location, result)
                        // Passes the location just stored by updateLocation. If updateLocation
                        // rejected the coordinates, this is still null.
                        result.prepareLocationEvent(lastLocation)
                        refreshGeofences(list, logger, result)
                    } else {
                        requestSingleUpdate(list, logger, result)
                    }
                }.addOnFailureListener { exception -> onLastLocationFailed(result, exception) }
            }
        } else {
            refreshGeofences(list, logger, result)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestSingleUpdate(
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        result: LocationOperationResult,
    ) {
        // High-accuracy updates every 10 s, accepted as often as every 2 s, until the callback
        // removes itself.
        val request = LocationRequest.create().apply {
            this.setInterval(intervalMillis)
            this.setFastestInterval(fastestIntervalMillis)
            this.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }

        val looper = Looper.myLooper()
        // Updates are delivered on the calling thread's Looper. On a thread without one, no
        // request is made and the refresh never happens.
        if (looper != null) {
            fusedLocationClient?.requestLocationUpdates(
                request,
                object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        // Results without a location are ignored, and the callback stays
                        // registered until one arrives.
                        val location: Location = locationResult.lastLocation ?: return
                        // Unregistering on the first usable fix makes this a single update.
                        // Without it, every later fix would trigger another full remove-and-add
                        // cycle.
                        fusedLocationClient?.removeLocationUpdates(this)
                        updateLocation(location, result)
                        result.prepareLocationEvent(lastLocation)
                        refreshGeofences(configGeofenceList, logger, result)
                    }
                },
                looper
            )
        }
    }
}
