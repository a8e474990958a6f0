/*
 * Stand-in for the advertising id client (an ad service): there is no provider until a run's own
 * call sets the device's id and its limit-ad-tracking flag.
 */
package androidx.ads.identifier

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

object AdvertisingIdClient {
    @Volatile
    private var info: AdvertisingIdInfo? = null

    /** A null id removes the provider. */
    fun setAdvertisingIdInfo(id: String?, limitAdTracking: Boolean) {
        info = id?.let { AdvertisingIdInfo(it, limitAdTracking) }
    }

    fun isAdvertisingIdProviderAvailable(context: Context) = info != null

    fun getAdvertisingIdInfo(context: Context): Future<AdvertisingIdInfo> = CompletableFuture<AdvertisingIdInfo>().apply {
        info?.let(::complete) ?: completeExceptionally(IllegalStateException("No advertising id provider"))
    }
}

class AdvertisingIdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)
