/*
 * Holds an error report draft as four plain, non-null text fields.
 */
package com.solletro.android.features.errorreport

data class ErrorReportDraft(
    val errorName: String,
    val severity: String,
    val source: String,
    val description: String
)
