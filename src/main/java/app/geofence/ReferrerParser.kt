package app.geofence

import android.text.TextUtils

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Parses InstallReferrer referrer content.
 */
internal object ReferrerParser {

    /**
     * Checks if referrer is set and a matching app install.
     *
     * @param referrer referrer param
     * @param checkParamKey checkParam param
     * @param checkParamValue checkParam value expected
     * @param installParamValue installParam value expected
     */
    fun isReferrerMatch(
        referrer: String?,
        checkParamKey: String?,
        checkParamValue: String?,
        installParamValue: String?
    ): Boolean {
        // A missing referrer or check key counts as a match, so there is nothing to reject
        // against.
        if (TextUtils.isEmpty(referrer) || TextUtils.isEmpty(checkParamKey)) {
            return true
        } else if (!TextUtils.isEmpty(checkParamValue)) {
            // Both sides are trimmed of spaces and control characters first; for example, " abc "
            // matches "abc". The install value must also equal the check key itself, not the check
            // value.
            if (checkParamValue?.trim { it <= ' ' } == referrer?.trim { it <= ' ' }
                && !TextUtils.isEmpty(installParamValue)
                && installParamValue == checkParamKey) {
                return true
            }
        }

        return false
    }

    /**
     * Parses installReferrer receiver param content.
     * The content is URL decoded and split into key and value pairs.
     *
     * @param trackingParam encoded referrer params
     * @return params as key and value pairs, or null if empty or not decodable
     */
    internal fun parseParams(trackingParam: String?): HashMap<String, String?>? {
        if (TextUtils.isEmpty(trackingParam)) {
            return null
        }

        val trackingParams = HashMap<String, String?>()

        var decodedParams: String
        try {
            // Only UnsupportedEncodingException yields null. A malformed escape such as "%zz"
            // throws IllegalArgumentException to the caller.
            decodedParams = URLDecoder.decode(trackingParam, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return null
        }

        // Decoding happens before splitting, so an encoded "%26" also splits. For example, "a=1&b"
        // gives {a=1, b=null}, "a=1=2" keeps only "1", and a repeated key keeps the last value.
        for (param in decodedParams.split("&")) {
            val data = param.split("=")
            val key = data[0]
            val value = data.getOrNull(1)
            trackingParams[key] = value
        }
        return trackingParams
    }
}
