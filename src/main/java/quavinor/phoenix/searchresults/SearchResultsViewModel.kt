/*
 * Runs subreddit searches through SearchRepository and publishes the subreddits found as LiveData,
 * or a fixed message in errorState on failure.
 */
package quavinor.phoenix.searchresults

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.api.search.SearchRepository
import quavinor.phoenix.api.search.SearchRepositoryProvider
import quavinor.phoenix.api.search.SubredditSearchResponse
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.PhoenixApplication

class SearchResultsViewModel(private val searchRepository: SearchRepository = SearchRepositoryProvider.getDefaultRepository()) : BaseViewModel() {

    /**
     * One list is reused across searches: it is cleared and refilled on each response, then
     * published.
     */
    private val results = ArrayList<SubredditSearchResponse.SearchData.SearchChild.Subreddit>()

    private val subscriptions = rx.subscriptions.CompositeSubscription()

    private val mutableResults = MutableLiveData<List<SubredditSearchResponse.SearchData.SearchChild.Subreddit>>()
    val liveResults: LiveData<List<SubredditSearchResponse.SearchData.SearchChild.Subreddit>> get() = mutableResults

    fun search(query: String) {
        // Unsubscribes any earlier search first, so a slow older response cannot overwrite newer
        // results.
        subscriptions.clear()
        val searchObservable = searchRepository.search(query)
            .applyLoadingState()

        val subscription = searchObservable.subscribe({ onSearchData(it) }, { onSearchError(it) })
        subscriptions.add(addSubscription(subscription))
    }

    private fun onSearchData(data: SubredditSearchResponse) {
        results.clear()
        // Children whose data is null are skipped. If data or children is null, the list stays
        // empty, and the fragment shows that as no results.
        data.data?.children?.mapNotNullTo(results) { it.data }

        mutableResults.value = results
    }

    private fun onSearchError(error: Throwable) {
        errorState.value = PhoenixApplication.getString(R.string.error_searching)
    }
}
