package com.dorbemex.jobflare.jobflare

import java.text.NumberFormat
import java.util.Locale

/**
 * Exact thousands above 1000 become "k": 45000.0 gives "45k", while 1000.0 gives "1,000".
 */
fun Double.salaryFormatted(): String {
    if (this > 1000 && this % 1000.0 == 0.0) {
        return NumberFormat.getNumberInstance(Locale.US).format(this/1000) + "k"
    } else {
        return NumberFormat.getNumberInstance(Locale.US).format(this)
    }
}
