/*
 * Copies each alarm field into query parameters on the first URL builder, turning numbers and
 * flags into text with toString.
 */
package com.solletro.shared.data.model

import io.ktor.http.URLBuilder

internal class SaveAlarmUrl(private val alarm: Alarm) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(builder: URLBuilder, url: URLBuilder) {
        builder.parameters.append("id", alarm.id.toString())
        builder.parameters.append("enabled", alarm.enabled.toString())
        builder.parameters.append("hour", alarm.hour.toString())
        builder.parameters.append("minute", alarm.minute.toString())
        // The label goes in unchanged, because Ktor percent-encodes parameter values when the URL
        // is built.
        builder.parameters.append("label", alarm.label)
        builder.parameters.append("repeatMask", alarm.repeatMask.toString())
        builder.parameters.append("animationId", alarm.animationId.toString())
        // The displayDurationSec value is sent under the shorter name durationSec.
        builder.parameters.append("durationSec", alarm.displayDurationSec.toString())
    }
}
