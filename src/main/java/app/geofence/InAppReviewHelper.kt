package app.geofence

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.netmera.NetmeraLogger

internal object InAppReviewHelper {

    /**
     * Requests the review flow and launches it. The store does not tell whether a review was
     * written, only whether the flow ran, and that outcome is logged.
     */
    fun requestReview(activity: Activity, logger: NetmeraLogger) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                manager.launchReviewFlow(activity, request.result!!).addOnCompleteListener { flow ->
                    if (flow.isSuccessful) {
                        logger.i("In-app review flow was completed.")
                    } else {
                        logger.e("In-app review flow cannot be launched. Reason :: " + flow.exception?.localizedMessage)
                    }
                }
            } else {
                logger.e("In-app review cannot be requested. Reason :: " + request.exception?.localizedMessage)
            }
        }
    }
}
