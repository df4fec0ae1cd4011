package com.solletro.android.features.videotogif

fun formatSize(bytes: Long): String = when {
    // Decimal units: 1_500_000 gives "1.5 MB", with the default locale's separator.
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000 -> "%.0f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}
