/*
 * Record of one viewed submission, identified only by its id.
 */
package quavinor.phoenix.home

data class ViewedSubmissionEntity(
    val id: String
)
