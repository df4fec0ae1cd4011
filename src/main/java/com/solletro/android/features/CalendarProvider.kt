/*
 * Supplies a new Calendar, in the default zone and locale, on each call.
 */
package com.solletro.android.features

import java.util.Calendar

private object CalendarProvider : () -> Calendar {
    override fun invoke(): Calendar = Calendar.getInstance()
}
