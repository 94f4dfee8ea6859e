/*
 * Groups digits (1234567 becomes 1,234,567 in an English locale) and capitalizes the first letter,
 * returning empty input unchanged.
 */
package quavinor.phoenix.util

import java.text.DecimalFormat

object TextFormat {

fun formatThousands(number: Int): String {
    val formatter = DecimalFormat("#,###,###")
    return formatter.format(number)
}

fun capitalize(text: String): String {
    return if (text.isEmpty()) "" else text.substring(0, 1).toUpperCase() + text.substring(1)
}
}
