/*
 * Describes one Android app release as a serializable record, and because every property has a
 * default value, input that omits any key still decodes.
 */
package com.solletro.android.update

import kotlinx.serialization.Serializable

@Serializable
data class GitLabAndroidAppManifest(
    val app_id: String = "",
    val version_name: String = "",
    val version_code: Int = 0,
    val date_local: String = "",
    val date_utc: String = "",
    val apk_path: String = "",
    val apk_filename: String = "SolleTro-latest.apk",
    val apk_size_bytes: Long = 0L,
    val apk_sha256: String = "",
    val min_android_sdk: Int = 24,
    val release_notes: String = "",
    val temporary_sideload_update: Boolean = true,
)
