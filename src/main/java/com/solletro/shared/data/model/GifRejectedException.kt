/*
 * A plain Exception subclass that carries only a message string, with no cause.
 */
package com.solletro.shared.data.model

class GifRejectedException(
    message: String,
) : Exception(message)
