/*
 * Appends the chunk offset as query parameter "offset"; an offset of 4096 adds offset=4096.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

internal class PostSelfUpdateChunkUrl(private val offset: Int) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(builder: URLBuilder, url: URLBuilder) {
        builder.parameters.append("offset", offset.toString())
    }
}
