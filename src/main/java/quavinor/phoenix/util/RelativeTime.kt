/*
 * Turns a timestamp in seconds into a plural resource and a count, both chosen by the same
 * elapsed-minute thresholds so they stay in step.
 */
package quavinor.phoenix.util

import quavinor.phoenix.R

object RelativeTime {

private val minutesPerHour = 60L
private var minutesPerDay = minutesPerHour * 24
private var minutesPerWeek = minutesPerDay * 7
/**
 * A month here is four weeks (28 days), and a year is twelve of those (336 days).
 */
private var minutesPerMonth = minutesPerWeek * 4
private var minutesPerYear = minutesPerMonth * 12

fun getRelativeTimeStringRes(timestamp: Long): Int {
    // For a timestamp 90 minutes ago this gives 90, which selects hours_ago here and the value 90
    // / 60 = 1 below.
    val minutes = ((System.currentTimeMillis() / 1000) - timestamp) / 60
    return when {
        minutes < minutesPerHour -> R.plurals.minutes_ago
        minutes < minutesPerDay -> R.plurals.hours_ago
        minutes < minutesPerWeek -> R.plurals.days_ago
        minutes < minutesPerMonth -> R.plurals.weeks_ago
        minutes < minutesPerYear -> R.plurals.months_ago
        else -> R.plurals.years_ago
    }
}

fun getRelativeTimeValue(timestamp: Long): Int {
    val minutes = ((System.currentTimeMillis() / 1000) - timestamp) / 60
    return when {
        minutes < minutesPerHour -> minutes
        minutes < minutesPerDay -> (minutes / minutesPerHour)
        minutes < minutesPerWeek -> (minutes / minutesPerDay)
        minutes < minutesPerMonth -> (minutes / minutesPerWeek)
        minutes < minutesPerYear -> (minutes / minutesPerMonth)
        else -> (minutes / minutesPerYear)
    }.toInt()
}
}
