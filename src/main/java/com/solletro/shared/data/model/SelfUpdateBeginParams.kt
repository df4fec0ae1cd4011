/*
 * Appends filename, size and hash as query parameters to the first URL builder it is given; the
 * second builder is never touched.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

/** Paramètres d'URL de postSelfUpdateBegin ; le SHA-256 est envoyé en minuscules. */
internal class SelfUpdateBeginParams(
    private val filename: String,
    private val size: Int,
    private val sha256: String,
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        url.parameters.append("filename", filename)
        url.parameters.append("size", size.toString())
        // A hash passed as "AB12" is sent as "ab12".
        url.parameters.append("sha256", sha256.lowercase())
    }
}
