/* Stand-in for Google Play services' common classes. */
package com.google.android.gms.common

/** The version of the Play services library that this module is built against. */
object GoogleApiAvailability {
    const val GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000
}
