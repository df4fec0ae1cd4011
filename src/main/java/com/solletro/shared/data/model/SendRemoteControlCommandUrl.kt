package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

/**
 * Shaped like Ktor's url block; only the receiver builder is written to.
 */
internal class SendRemoteControlCommandUrl(private val action: String, private val mode: String?) : Function2<URLBuilder, URLBuilder, Unit> {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        url.parameters.append("action", action)
        // A null mode sends the action parameter alone.
        if (mode != null) {
            // Starting a game passes the mode as the game to start
            val paramName = if (action == "start_game") "game" else "mode"
            url.parameters.append(paramName, mode)
        }
    }
}
