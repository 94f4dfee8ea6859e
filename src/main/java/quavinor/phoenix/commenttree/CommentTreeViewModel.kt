package quavinor.phoenix.commenttree

import androidx.lifecycle.LiveData
import androidx.lifecycle.p

import quavinor.phoenix.R
import quavinor.phoenix.api.comment.CommentRepository
import quavinor.phoenix.api.comment.CommentRepositoryHolder
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.home.VoteViewModel
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.postdetails.CommentTreeModel
import quavinor.phoenix.postdetails.CommentTreeModel.CommentNode

/**
 * Use case for CommentTreeActivity
 */
class CommentTreeViewModel @JvmOverloads constructor(private val postDetailsRepository: CommentRepository = CommentRepositoryHolder.getRepository())
        : VoteViewModel() {

    private val mutableComments = p<List<CommentNode>>()
    /**
     * Exposed as LiveData so observers can only read it. Values arrive only through onCommentData.
     */
    val comments: LiveData<List<CommentNode>> = mutableComments

    private fun onCommentData(commentTreeModel: CommentTreeModel) {
        mutableComments.a(commentTreeModel.comments)
    }

    /**
     * Every failure produces the same message, and the throwable's details are not passed on.
     */
    private fun onCommentError(e: Throwable) {
        state.a(PhoenixApplication.getStringResource(R.string.error_loading_comments))
    }

    /**
     * Requests the comments of the given post, converts them to a comment tree and
     * publishes its comments, or an error message if the request fails.
     *
     * @param postModel
     */
    fun saveSubmission(postModel: Submission) {
        // Each call starts a new request. The activity calls this from every onCreate.
        val subscription = postDetailsRepository.getComments(
                        postModel.postId,
                        postModel.subreddit ?: "")
                .applyLoadingCompletable()
                .a { CommentTreeModel(it) }
                .a(this::onCommentData, this::onCommentError)

        // The subscription is handed to the base class rather than kept here.
        addSubscription(subscription)
    }

}
