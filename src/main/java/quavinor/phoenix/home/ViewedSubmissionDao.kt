/*
 * Declares reading every viewed-submission record and inserting one.
 */
package quavinor.phoenix.home

import io.reactivex.Single

interface ViewedSubmissionDao {

    fun getAll(): Single<List<ViewedSubmissionEntity>>

    fun insert(submission: ViewedSubmissionEntity)
}
