/*
 * Holds admin form fields, parsing first_live_date into a Date on each read.
 */
package taldarel.model

import java.util.Date
import taldarel.shared.helpers.strServerDate

data class AdminForm(
        var name: String,
        var url: String,
        var signed: Boolean,
        var first_live_date: String
) {
    /**
     * An unparseable date yields the current time.
     */
    val date: Date
        get() = strServerDate(first_live_date) ?: Date()
}
