/*
 * Keeps a growing, newest-first list of saved submissions, fetched page by page from
 * UserRepository and published through LiveData. The first page is requested on construction,
 * loadMore appends later pages, and refresh clears the list and starts over. lastQuery and
 * isLoading are shared between these entry points and the result callbacks so that duplicate or
 * overlapping page requests are skipped.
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

class SavedViewModel(
        private val username: String = AccountHolder.accountManager.session?.username ?: "",
        private val userRepository: UserRepository = UserRepositoryHolder.repository) : VoteViewModel() {

    class NewestFirstComparator : Comparator<Submission> {
        /**
         * The arguments are swapped so that later dates sort first.
         */
        override fun compare(s1: Submission, s2: Submission): Int =
                compareValues(s2.date, s1.date)
    }

    private var lastQuery = ""

    private val submissions = ArrayList<Submission>()

    private val mutableSubmissions: MutableLiveData<List<Submission>> = MutableLiveData()
    private val submissionsLiveData: LiveData<List<Submission>> = mutableSubmissions

    private var isLoading = false

    init {
        fetchPage("")
    }

    // Requests the page that follows the given submission.
    fun loadMore(after: String) {
        // Skip a page already requested, an empty list, or a request still in progress.
        if (after != lastQuery && submissions.size > 0 && !isLoading) {
            fetchPage(after)
        }
    }

    fun getSubmissions(): LiveData<List<Submission>> {
        return submissionsLiveData
    }

    fun refresh() {
        // The old list stays on screen until the new first page arrives, because clearing does not
        // publish anything; this call does not check isLoading.
        submissions.clear()
        fetchPage("")
    }

    private fun fetchPage(after: String) {
        isLoading = true
        // Recorded at request time and forgotten on failure, so loadMore can retry that page.
        lastQuery = after
        val subscription = userRepository
                .getSaved(username, after)
                .applyLoadingState()
                .subscribe(this::onSavedData, this::onSavedError)
        addSubscription(subscription)
    }

    private fun onSavedData(listing: Listing) {
        isLoading = false
        appendSubmissions(listing)
    }

    private fun onSavedError(e: Throwable) {
        isLoading = false
        lastQuery = ""
        errorState.value = PhoenixApplication.getString(R.string.error_loading_submissions)
    }

    private fun appendSubmissions(listing: Listing) {
        listing.data?.children?.forEach {
            // Items already held with the same id are skipped, so overlapping pages and repeated
            // fetches add no duplicates; each check scans the whole list.
            if (submissions.none { s-> s.id == it.data?.id }) {
                submissions.add(Submission.fromListingChild(it))
            }
        }
        // A sorted copy is published, so the backing list stays in arrival order and observers
        // never see it change.
        mutableSubmissions.value = submissions.sortedWith(NewestFirstComparator())
    }

}
