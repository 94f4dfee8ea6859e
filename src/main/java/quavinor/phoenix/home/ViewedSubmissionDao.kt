package quavinor.phoenix.home

import io.reactivex.b_2

/**
 * Storage for viewed submission ids. ViewedSubmissionRepository reads getAll once.
 */
interface ViewedSubmissionDao {

    fun getAll(): b_2<List<ViewedSubmissionEntity>>

    fun insert(submission: ViewedSubmissionEntity)
}
