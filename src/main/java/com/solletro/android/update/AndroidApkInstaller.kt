/*
 * Saves downloaded APK bytes to a fixed cache file and hands that file to the system package
 * installer. Call saveApk first, then pass the returned file to install. Install returns false
 * after opening the unknown-sources settings screen, or true after starting the installer through
 * a FileProvider content URI.
 */
package com.solletro.android.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

class AndroidApkInstaller(private val context: Context) {

    fun saveApk(bytes: ByteArray): File {
        val updatesDir = File(context.cacheDir, "updates").apply {
            if (!exists()) mkdirs()
        }
        // Every call overwrites the same file name, so only the latest download is kept in the
        // cache.
        return File(updatesDir, "SolleTro-latest.apk").apply {
            writeBytes(bytes)
        }
    }

    fun install(apkFile: File): Boolean {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            throw IllegalArgumentException("Downloaded APK file is missing.")
        }

        // On Android 8.0 and above the install permission is granted per app. Without it, the user
        // is sent to settings and the caller must call install again later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:com.solletro.android")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            return false
        }

        // The authority must match a declared FileProvider whose paths cover the cache updates
        // directory.
        val apkUri: Uri = FileProvider.getUriForFile(
            context,
            "com.solletro.android.fileprovider",
            apkFile
        )

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // This lets the installer app read the content URI without broader storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(installIntent)
        return true
    }
}
