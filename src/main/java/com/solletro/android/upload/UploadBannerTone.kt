/*
 * Lists the four tones an upload banner can take, from informational to error.
 */
package com.solletro.android.upload

internal enum class UploadBannerTone { Info, Success, Warning, Error }
