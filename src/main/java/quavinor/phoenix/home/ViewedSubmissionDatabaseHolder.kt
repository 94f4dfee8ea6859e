/*
 * Holds the DAO; it must be assigned before the first read, or access throws.
 */
package quavinor.phoenix.home

object ViewedSubmissionDatabaseHolder {
    lateinit var viewedSubmissionDao: ViewedSubmissionDao
}
