/*
 * Appends the flag as the query parameter system_enabled, as "true" or "false"; only the first
 * URLBuilder argument is written to.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

internal class SetAlarmSystemEnabledUrl(private val enabled: Boolean) : Function2<URLBuilder, URLBuilder, Unit> {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        url.parameters.append("system_enabled", enabled.toString())
    }
}
