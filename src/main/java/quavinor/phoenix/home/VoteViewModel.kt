/*
 * Handles vote and save actions for submissions and comment nodes. A vote changes the model's like
 * state and posts a VoteChange at once, then sends a direction through PostRepository.vote; the
 * handler objects at the bottom do nothing with the reply, so the outcome never changes the local
 * state. A save waits for the SaveRepository result and only then sets model.saved, pushes it to
 * saved and puts a message string in errorState, on success and on failure alike. Every request is
 * registered with addSubscription.
 */
package quavinor.phoenix.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.api.save.SaveRepository
import quavinor.phoenix.api.save.SaveRepositoryProvider
import quavinor.phoenix.api.query.PostRepository
import quavinor.phoenix.api.query.PostRepositoryProvider
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.PhoenixApplication
import okhttp3.ResponseBody
import rx.functions.Action0
import rx.functions.Action1

abstract class VoteViewModel(
    private val submissionRepository: PostRepository = PostRepositoryProvider.getDefaultRepository(),
    private val saveRepository: SaveRepository = SaveRepositoryProvider.getDefaultRepository()
) : BaseViewModel() {

    /**
     * Pairs the position the caller passed with the state the item should now show; NONE means no
     * vote.
     */
    data class VoteChange(val position: Int, val vote: Vote) {
        enum class Vote { UP, DOWN, NONE }
    }

    private val mutableVoteChange = MutableLiveData<VoteChange>()
    val voteChange: LiveData<VoteChange> = mutableVoteChange

    /**
     * One flag shared by submissions and comments, so an observer cannot tell from it which item
     * changed.
     */
    private val mutableSaved = MutableLiveData<Boolean>()
    val saved: LiveData<Boolean> = mutableSaved

    /**
     * Chooses unsave or save from model.saved. The result arrives through saved.
     */
    fun toggleSubmissionSave(model: Submission) = if (model.saved) {
        unsaveSubmission(model)
    } else {
        saveSubmission(model)
    }


    /**
     * Chooses unsave or save from model.saved. The result arrives through saved.
     */
    fun toggleCommentSave(model: CommentTree.CommentNode) = if (model.saved) {
        unsaveComment(model)
    } else {
        saveComment(model)
    }


    // Vote direction sent to the API: 1 up, -1 down, 0 clears the vote.
    fun upvoteSubmission(model: Submission, position: Int) {

        // When isLiked is true the upvote is withdrawn by sending 0; in every other case 1 is
        // sent.
        val dir = if (!model.isLiked) {
            1
        } else {
            0
        }

        // The model and voteChange change before the request goes out; for dir 0, likes becomes
        // null and NONE is posted, for dir 1, likes becomes true and UP is posted.
        if (dir != 1) {
            model.likes = null
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.NONE)

        } else {
            model.likes = true
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.UP)
        }

        // Both handlers ignore their argument, so a failed vote leaves the local change in place.
        val likeSubmission = submissionRepository.vote(model.name, dir)
            .subscribe(SubmissionUpVoteSuccess, SubmissionUpVoteError)

        addSubscription(likeSubmission)
    }

    fun downvoteSubmission(model: Submission, position: Int) {

        // This mirrors the upvote: isDisliked true gives 0 to clear the vote, otherwise -1 sets
        // likes to false.
        val dir = if (model.isDisliked) {
            0
        } else {
            -1
        }

        if (dir != -1) {
            model.likes = null
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.NONE)

        } else {
            model.likes = false
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.DOWN)
        }

        val downSubmission = submissionRepository.vote(model.name, dir)
            .subscribe(SubmissionDownVoteSuccess, SubmissionDownVoteError)

        addSubscription(downSubmission)
    }

    fun upvoteComment(model: CommentTree.CommentNode, position: Int) {
        // Same rule as upvoteSubmission, but it reads isUpvoted and writes liked.
        val dir = if (!model.isUpvoted) {
            1
        } else {
            0
        }

        if (dir != 1) {
            model.liked = null
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.NONE)

        } else {
            model.liked = true
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.UP)
        }

        // Comment votes go through the same repository call as submissions, passing model.name.
        val likeComment = submissionRepository.vote(model.name, dir)
            .subscribe(CommentUpVoteSuccess, CommentUpVoteError)

        addSubscription(likeComment)
    }

    fun downvoteComment(model: CommentTree.CommentNode, position: Int) {
        // When isDownvoted is true, 0 clears the vote; otherwise -1 sets liked to false and posts
        // DOWN.
        val dir = if (model.isDownvoted) {
            0
        } else {
            -1
        }

        if (dir != -1) {
            model.liked = null
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.NONE)

        } else {
            model.liked = false
            mutableVoteChange.value = VoteChange(position, VoteChange.Vote.DOWN)
        }

        val downComment = submissionRepository.vote(model.name, dir).subscribe(CommentDownVoteSuccess, CommentDownVoteError)

        addSubscription(downComment)
    }

    private fun saveSubmission(model: Submission) {
        // model.saved changes only in the callbacks, so a second toggle before this completes
        // still sees the old value and sends another save.
        addSubscription(saveRepository.save(model.name).applyLoadingCompletable()
            .subscribe(
                Action0 {
                    setSubmissionSaved(model, true, R.string.submission_saved)
                },
                Action1<Throwable> {
                    // On failure the flag goes back to false, the state before the save, and the
                    // error text is posted.
                    setSubmissionSaved(model, false, R.string.error_saving_submission)
                }
            ))
    }

    private fun unsaveSubmission(model: Submission) {
        addSubscription(saveRepository.unsave(model.name).applyLoadingCompletable()
            .subscribe(
                Action0 {
                    setSubmissionSaved(model, false, R.string.submission_unsaved)
                },
                Action1<Throwable> {
                    // A failed unsave leaves the item marked as saved.
                    setSubmissionSaved(model, true, R.string.error_unsaving_submission)
                }
            ))
    }


    private fun saveComment(model: CommentTree.CommentNode) {
        addSubscription(saveRepository.save(model.name).applyLoadingCompletable()
            .subscribe(
                Action0 {
                    // Comments reuse the submission string resources for their messages.
                    setCommentSaved(model, true, R.string.submission_saved)
                },
                Action1<Throwable> {
                    setCommentSaved(model, false, R.string.error_saving_submission)
                }
            ))
    }

    private fun unsaveComment(model: CommentTree.CommentNode) {
        addSubscription(saveRepository.unsave(model.name).applyLoadingCompletable()
            .subscribe(
                Action0 {
                    setCommentSaved(model, false, R.string.submission_unsaved)
                },
                Action1<Throwable> {
                    setCommentSaved(model, true, R.string.error_unsaving_submission)
                }
            ))
    }

    /**
     * The model is set first, then saved, then errorState, which receives confirmation text as
     * well as errors. MutableLiveData.value may only be set on the main thread, so the callbacks
     * that reach here must run there.
     */
    private fun setSubmissionSaved(model: Submission, isSaved: Boolean, messageRes: Int) {
        model.saved = isSaved
        mutableSaved.value = isSaved
        errorState.value = PhoenixApplication.getString(messageRes)
    }

    /**
     * The comment counterpart of setSubmissionSaved.
     */
    private fun setCommentSaved(model: CommentTree.CommentNode, isSaved: Boolean, messageRes: Int) {
        model.saved = isSaved
        mutableSaved.value = isSaved
        errorState.value = PhoenixApplication.getString(messageRes)
    }

    /**
     * Stateless singleton callbacks that every instance shares; each call body is empty, so vote
     * replies and vote errors are dropped.
     */
    object SubmissionDownVoteSuccess : Action1<ResponseBody> {
        override fun call(t: ResponseBody) {

        }
    }

    object SubmissionDownVoteError : Action1<Throwable> {
        override fun call(t: Throwable) {

        }
    }

    object CommentDownVoteSuccess : Action1<ResponseBody> {
        override fun call(t: ResponseBody) {

        }
    }

    object CommentDownVoteError : Action1<Throwable> {
        override fun call(t: Throwable) {

        }
    }

    object SubmissionUpVoteSuccess : Action1<ResponseBody> {
        override fun call(t: ResponseBody) {

        }
    }

    object SubmissionUpVoteError : Action1<Throwable> {
        override fun call(t: Throwable) {

        }
    }

    object CommentUpVoteSuccess : Action1<ResponseBody> {
        override fun call(t: ResponseBody) {

        }
    }

    object CommentUpVoteError : Action1<Throwable> {
        override fun call(t: Throwable) {

        }
    }
}
