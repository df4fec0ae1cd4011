package com.solletro.android.upload

/**
 * Below the direct upload limit, and declared Int where that limit is Long.
 */
const val FRIEND_GIF_MAX_BYTES = 1_450_000
const val GIF_DIRECT_UPLOAD_LIMIT_BYTES = 1_700_000L
