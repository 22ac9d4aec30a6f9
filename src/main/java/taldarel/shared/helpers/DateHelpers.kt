package taldarel.shared.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Parses the server's UTC timestamps, such as 2021-03-04T05:06:07Z; null when the text doesn't.
 */
fun strServerDate(date: String): Date? {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return try {
        format.parse(date)
    } catch (e: ParseException) {
        null
    }
}
