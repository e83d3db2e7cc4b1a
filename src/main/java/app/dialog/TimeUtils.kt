/*
 * Time helpers: one gives the minutes until today's 9:00 or 21:00 mark, and the other formats a
 * timestamp as a time of day when it falls on today's date, or as a short date otherwise.
 */
package app.dialog

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * At 7:30 this gives 90 minutes; at 14:00 it gives 420. At 22:00 both marks have passed, so it
 * gives −60. Milliseconds are not reset and toMinutes truncates, so partial minutes are dropped.
 */
val minutesUntilNextWindow: Long
    get() {
        val now = Calendar.getInstance()
        val startOfWindow = Calendar.getInstance()
        val endOfWindow = Calendar.getInstance()

        startOfWindow[Calendar.HOUR_OF_DAY] = 9
        startOfWindow[Calendar.MINUTE] = 0
        startOfWindow[Calendar.SECOND] = 0

        endOfWindow[Calendar.HOUR_OF_DAY] = 21
        endOfWindow[Calendar.MINUTE] = 0
        endOfWindow[Calendar.SECOND] = 0

        val nowMillis = now.time.time
        val startMillis = startOfWindow.time.time
        val endMillis = endOfWindow.time.time

        var millisUntilNextWindow = startMillis - nowMillis
        if (millisUntilNextWindow <= 0) {
            millisUntilNextWindow = endMillis - nowMillis
        }

        return TimeUnit.MILLISECONDS.toMinutes(millisUntilNextWindow)
    }

fun formatDateOrTime(timestamp: Long?): String {
    val currentDate = SimpleDateFormat(
        "dd/MM/yyyy",
        Locale.getDefault()
    ).format(System.currentTimeMillis())
    try {
        // A null timestamp cannot be formatted and ends in the catch below with "".
        val providedDate =
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(timestamp)
        // Dates are compared as day strings in the default time zone and locale; a match gives a
        // time of day such as "03:45 PM".
        val format: DateFormat = if (currentDate == providedDate) SimpleDateFormat(
            "hh:mm a",
            Locale.getDefault()
        ) else SimpleDateFormat("dd MMM yy", Locale.getDefault())
        // timestamp is already non-null here, because a null would have thrown while providedDate
        // was being computed.
        return (if (timestamp != null) format.format(Date(timestamp)) else null).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}
