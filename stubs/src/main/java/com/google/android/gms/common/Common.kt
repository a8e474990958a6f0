/* Stand-in for Google Play services' common classes, under the names that the code calls. */
package com.google.android.gms.common

/** The version of the Play services library that this module is built against. */
object c_2 {
    const val GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000
}
