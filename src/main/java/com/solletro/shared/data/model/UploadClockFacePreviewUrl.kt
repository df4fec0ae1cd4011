/*
 * Appends the given id as the query parameter id; the second URLBuilder argument is never read.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

internal class UploadClockFacePreviewUrl(private val id: String) : Function2<URLBuilder, URLBuilder, Unit> {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        url.parameters.append("id", id)
    }
}
