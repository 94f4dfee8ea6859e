/*
 * Loads a user's submissions page by page from UserRepository and publishes them as a
 * de-duplicated, newest-first list. Construction starts the first fetch, reload clears the list
 * and starts over, and loadMore asks for the page after a given cursor. afterCursor and isLoading
 * gate paging, so requests that repeat the current cursor, come before any posts exist, or arrive
 * while a fetch is running are dropped.
 */
package quavinor.phoenix.comments2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.query.Listing
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.user.UserRepository
import quavinor.phoenix.api.user.UserRepositoryHolder
import quavinor.phoenix.home.VoteViewModel
import quavinor.phoenix.phoenix.PhoenixApplication

/**
 * Without a session the username falls back to an empty string.
 */
class UserPostsViewModel(private val username: String = AccountHolder.accountManager.session?.username ?: "",
                         private val userRepository: UserRepository = UserRepositoryHolder.repository) : VoteViewModel() {

    private var afterCursor: String = ""
    private var isLoading = false
    private val postList: MutableList<Submission> = ArrayList()
    private val postsLiveData = MutableLiveData<List<Submission>>()
    private val postsData: LiveData<List<Submission>> = postsLiveData

    init {
        fetchPosts("")
    }

    fun getPosts(): LiveData<List<Submission>> {
        return postsData
    }

    fun reload() {
        postList.clear()
        fetchPosts("")
    }

    fun loadMore(after: String) {
        // Example: if afterCursor is "t3_a", loadMore("t3_a") does nothing, while loadMore("t3_b")
        // fetches once posts are loaded and nothing is in flight.
        if (after != afterCursor && postList.size > 0 && !isLoading) {
            fetchPosts(after)
        }
    }

    private fun fetchPosts(after: String) {
        // Set before the request and forgotten if it fails, so loadMore can retry that page.
        afterCursor = after
        isLoading = true
        val sub = userRepository
                .getSubmissions(username, afterCursor)
                .applyLoadingState()
                .subscribe(this::onPostsData, this::onPostsError)
        addSubscription(sub)
    }

    private fun onPostsData(listing: Listing) {
        isLoading = false
        appendPosts(listing)
    }

    private fun onPostsError(throwable: Throwable) {
        isLoading = false
        afterCursor = ""
        errorState.value = PhoenixApplication.getString(R.string.error_loading_submissions)
    }

    private fun appendPosts(listing: Listing) {
        listing.data?.children?.forEach {
            // A child whose id is already listed is skipped, so overlapping pages add nothing
            // twice.
            if (!postList.any { post -> post.id == it.data?.id}) {
                postList.add(Submission.fromListingChild(it))
            }
        }
        // The whole list is re-sorted on each page, so display order does not depend on the order
        // in which pages arrived.
        postsLiveData.value = postList.sortedWith(NewestFirstComparator())
    }

    private class NewestFirstComparator: Comparator<Submission> {
        /**
         * Swapping the arguments sorts by date descending, so a post dated 200 comes before one
         * dated 100.
         */
        override fun compare(o1: Submission, o2: Submission) = compareValues(o2.date, o1.date)
    }
}
