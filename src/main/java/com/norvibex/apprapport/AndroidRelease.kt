package com.norvibex.apprapport

import org.json.JSONObject

/**
 * One published Android release, as the update feed describes it.
 */
data class AndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val apkUrl: String,
    val minSdk: Int?,
    val notes: String,
) {
    fun isNewerThan(code: Long) = versionCode > code

    companion object {
        /**
         * Rejects a feed that AndroidUpdates could not download or verify: no version, no size, a
         * hash that is not 64 lowercase hex characters or an address that is not https.
         */
        fun parse(json: String): AndroidRelease {
            val feed = JSONObject(json)
            val release = AndroidRelease(
                feed.optLong("versionCode"), feed.optString("versionName"), feed.optLong("sizeBytes"),
                feed.optString("sha256"), feed.optString("apkUrl"),
                if (feed.has("minSdk")) feed.getInt("minSdk") else null, feed.optString("notes"),
            )
            require(
                release.versionCode > 0 && release.versionName.isNotBlank() && release.sizeBytes > 0 &&
                    release.sha256.matches(Regex("[a-f0-9]{64}")) && release.apkUrl.startsWith("https://")
            ) { "Informations de mise à jour invalides." }
            return release
        }
    }
}
