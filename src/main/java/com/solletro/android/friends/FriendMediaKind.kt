/*
 * Lists four friend media kinds, whose entries carry no data.
 */
package com.solletro.android.friends

enum class FriendMediaKind {
    GIF,
    IMAGE,
    STICKER,
    TEXT
}
