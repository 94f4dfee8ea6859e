package quavinor.phoenix.commenttree

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import quavinor.phoenix.R
import quavinor.phoenix.api.comment.CommentRepository
import quavinor.phoenix.api.comment.CommentRepositoryHolder
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.home.VoteViewModel
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.comments.CommentTree.CommentNode

/**
 * Use case for CommentTreeActivity
 */
class CommentTreeViewModel @JvmOverloads constructor(private val commentRepository: CommentRepository = CommentRepositoryHolder.repository)
        : VoteViewModel() {

    private val mutableComments = MutableLiveData<List<CommentNode>>()
    /**
     * Exposed as LiveData so observers can only read it. Values arrive only through onCommentData.
     */
    val comments: LiveData<List<CommentNode>> = mutableComments

    private fun onCommentData(commentTree: CommentTree) {
        mutableComments.value = commentTree.comments
    }

    /**
     * Every failure produces the same message, and the throwable's details are not passed on.
     */
    private fun onCommentError(e: Throwable) {
        errorState.value = PhoenixApplication.getString(R.string.error_loading_comments)
    }

    /**
     * Requests the comments of the given post, converts them to a comment tree and
     * publishes its comments, or an error message if the request fails.
     *
     * @param postModel
     */
    fun loadComments(postModel: Submission) {
        // Each call starts a new request. The activity calls this from every onCreate.
        val subscription = commentRepository.getComments(
                        postModel.subreddit,
                        postModel.id ?: "")
                .applyLoadingState()
                .map { CommentTree(it) }
                .subscribe(this::onCommentData, this::onCommentError)

        // The subscription is handed to the base class rather than kept here.
        addSubscription(subscription)
    }

}
