package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Text-style descriptor.
 *
 *  - fontSize: text size
 *  - textColor: hex with leading '#' (e.g. "#FFFFFF")
 *  - backgroundColor: hex with leading '#'
 *  - align: text alignment (e.g. "center")
 *  - bold: render Bold
 *  - shadow: draw a shadow behind the text
 *  - card: paint a background card behind the text
 */
@Serializable
data class RemoteTextStyle(
    val fontSize: Int = 18,
    val textColor: String = "#FFFFFF",
    val backgroundColor: String = "#000000",
    val align: String = "center",
    val bold: Boolean = false,
    val shadow: Boolean = false,
    val card: Boolean = false,
)
