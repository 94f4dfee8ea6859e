/*
 * Loads a user's comments from UserRepository page by page, merges them into one deduplicated list
 * and publishes it newest first through LiveData. The first page is requested on construction;
 * later pages come from loadMore, and refresh restarts from the empty cursor. The isLoading flag
 * and the remembered after cursor together keep repeated page requests from being sent.
 */
package quavinor.phoenix.comments2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.query.Listing
import quavinor.phoenix.api.user.UserRepository
import quavinor.phoenix.api.user.UserRepositoryHolder
import quavinor.phoenix.home.VoteViewModel
import quavinor.phoenix.phoenix.PhoenixApplication
import rx.functions.Action1

class CommentsViewModel(
        private val username: String = AccountHolder.accountManager.session?.username?:"",
        private val userRepository: UserRepository = UserRepositoryHolder.repository
) : VoteViewModel() {

    private var isLoading = false
    /**
     * Cursor of the most recent request; calling loadMore("x") twice fetches only once, because
     * the second call finds after already equal to "x".
     */
    private var after = ""
    private val comments: MutableList<Submission> = mutableListOf()

    private val commentsLiveData = MutableLiveData<List<Submission>>()
    private val commentsData: LiveData<List<Submission>> = commentsLiveData

    init {
        fetchComments("")
    }

    fun getComments() = commentsData

    fun refresh() {
        // Clears the stored list but publishes nothing until the new first page arrives; unlike
        // loadMore it does not check isLoading.
        comments.clear()
        fetchComments("")
    }

    fun loadMore(after: String) {
        if (after != this.after && comments.isNotEmpty() && !isLoading) {
            fetchComments(after)
        }
    }

    private fun fetchComments(after: String) {
        isLoading = true
        this.after = after

        addSubscription(userRepository
                .getComments(username, after)
                .applyLoadingState()
                .subscribe(Action1(::onCommentsData), Action1(::onCommentsError)))
    }

    private fun onCommentsData(listing: Listing) {
        isLoading = false
        mergeComments(listing)
    }

    private fun onCommentsError(e: Throwable) {
        isLoading = false
        // The failed page's cursor is forgotten, so reaching the bottom again retries it.
        after = ""
        errorState.value = PhoenixApplication.getString(R.string.error_loading_submissions)
    }

    // Adds only comments that are not already present, then publishes the list sorted newest first.
    private fun mergeComments(listing: Listing) {
        // A child whose id matches an existing comment is skipped, so overlapping pages add each
        // comment once.
        listing.data?.children?.forEach { incomingChild ->
            comments.find { currentSubmission ->
                currentSubmission.id == incomingChild.data?.id
            }.also { currentSubmission ->
                if (currentSubmission == null) {
                    Submission.fromListingChild(incomingChild).run(comments::add)
                }
            }
        }

        // sortedWith returns a new list, so comments keeps arrival order while observers get the
        // sorted copy.
        comments.sortedWith(NewestFirstComparator()).run(commentsLiveData::setValue)
    }

    private class NewestFirstComparator : Comparator<Submission> {

        /**
         * Arguments are swapped, so a later date sorts first: dates 5 and 9 come out as 9, then 5.
         */
        override fun compare(o: Submission, o1: Submission) = compareValues(o1.date, o.date)
    }
}
