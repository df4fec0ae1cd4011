package com.solletro.android.upload

/**
 * File-private, so no other file can refer to these tones.
 */
private enum class UploadBannerTone { Info, Success, Warning, Error }
