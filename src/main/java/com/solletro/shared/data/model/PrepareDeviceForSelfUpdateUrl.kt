/*
 * Adds the query parameters action=set_mode and mode=MODE_CLOCK to the receiver URL builder.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

internal val PrepareDeviceForSelfUpdateUrl: URLBuilder.(URLBuilder) -> Unit = {
    parameters.append("action", "set_mode")
    parameters.append("mode", "MODE_CLOCK")
}
