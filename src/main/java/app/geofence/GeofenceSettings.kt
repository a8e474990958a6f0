package app.geofence

import android.content.Context
import android.content.SharedPreferences

/**
 * The module's stored state. "a1" tells whether a control region was set up, and is read back by
 * GeofenceManager.updateMonitoring.
 */
internal class GeofenceSettings(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("nmfcm_geofence", Context.MODE_PRIVATE)

    fun saveControlRegionState(enabled: Boolean) {
        preferences.edit().putBoolean("a1", enabled).apply()
    }
}
