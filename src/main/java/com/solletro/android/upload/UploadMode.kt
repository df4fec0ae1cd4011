/*
 * Selects the kind of media an upload handles: a still image, a GIF or a sticker.
 */
package com.solletro.android.upload

enum class UploadMode { IMAGE, GIF, STICKER }
