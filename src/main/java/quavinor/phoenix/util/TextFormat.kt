package quavinor.phoenix.util

import java.text.DecimalFormat

fun Int.formatThousands(): String {
    // The grouping size is 3 throughout. The separator follows the default locale, so 1234567
    // gives "1,234,567" in English.
    val formatter = DecimalFormat("#,###,###")
    return formatter.format(this)
}

fun String.capitalize(): String {
    // Only the first character changes, using the default locale. Empty input returns "".
    return if (isEmpty()) "" else substring(0, 1).toUpperCase() + substring(1)
}
