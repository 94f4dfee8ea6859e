/*
 * Builds one shared repository on first access, which reads the DAO holder at that moment.
 */
package quavinor.phoenix.home

object ViewedSubmissionRepositoryHolder {
    val repository = ViewedSubmissionRepository()
}
