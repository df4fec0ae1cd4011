/*
 * Immutable record of one diagnostic check, holding its HTTP codes, content prefixes, error, parse
 * outcome and plugin count.
 */
package com.solletro.android.features.screenmarket

data class DiagnosticResult(
    val success: Boolean,
    val apiHttpCode: Int?,
    val apiContentPrefix: String?,
    val rawHttpCode: Int?,
    val rawContentPrefix: String?,
    val exceptionMessage: String?,
    val apiTokenUsed: Boolean,
    val jsonParseResult: String?,
    val pluginCount: Int?
)
