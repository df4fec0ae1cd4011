package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

/** Ajoute le paramètre `id` à l'URL de installClockFace. */
internal class InstallClockFaceIdParams(private val id: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        // append adds rather than replaces, so an earlier id value is kept.
        url.parameters.append("id", id)
    }
}
