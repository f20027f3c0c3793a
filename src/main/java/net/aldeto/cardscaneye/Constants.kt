package net.aldeto.cardscaneye

import java.util.Calendar

/**
 * The cutoff is built once, in the device's default time zone, so its instant depends on that
 * zone.
 */
object Constants {
    // Date d'expiration de la période démo
    // Format: Year, Month (0-11), Day
    val EXPIRATION_DATE: Calendar = Calendar.getInstance().apply {
        set(2026, Calendar.JULY, 1, 0, 0, 0) // 1er juillet 2026
        set(Calendar.MILLISECOND, 0)
    }
}
