/*
 * Holds a manifest together with the URL and HTTP status code recorded alongside it.
 */
package com.solletro.android.update

data class AndroidUpdateManifestDebug(
    val manifestUrl: String,
    val httpStatus: Int,
    val manifest: GitLabAndroidAppManifest,
)
