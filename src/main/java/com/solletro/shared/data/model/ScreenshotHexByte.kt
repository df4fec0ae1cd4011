package com.solletro.shared.data.model

/** Octet en hexadécimal majuscule sur deux caractères. */
internal fun Byte.toHexByte(): String =
    toInt().and(0xFF).toString(16).uppercase().padStart(2, '0')
