/*
 * Wraps a list of id strings, with data-class equality, copying and toString.
 */
package quavinor.phoenix.api.repository

data class UnreadMessageIds(
    val ids: List<String>
)
