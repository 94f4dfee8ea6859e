/*
 * Shows subreddit search results in a list fed by SearchResultsViewModel. The host calls search()
 * to start a query and setListener() to receive the query chosen when a result is picked in
 * SubredditSearchAdapter. Once the view exists, onActivityCreated() attaches observers for
 * loading, errors and results, and switches between the list and a no-results message.
 */
package quavinor.phoenix.searchresults

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.recycler.SubredditSearchAdapter

class SearchResultsFragment : BaseFragment() {

    private val searchResultsViewModel: SearchResultsViewModel by lazy {
        ViewModelProviders.of(this).get(SearchResultsViewModel::class.java)
    }

    private var listener: SearchQueryListener? = null

    /**
     * Built together with the fragment, before any listener is set, so the safe call drops picks
     * made before setListener().
     */
    private val adapter = SubredditSearchAdapter { listener?.onQuerySubmitted(it) }

    companion object Factory {
        fun create(): SearchResultsFragment {
            return SearchResultsFragment()
        }
    }

    override val coordinatorLayout: CoordinatorLayout get() {
        return requireView().findViewById(R.id.fragment_search_results)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_results, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after the view exists, so requireView() is safe here; observers use the view's
        // lifecycle and stop when it is destroyed.
        searchResultsViewModel.loading.observe(viewLifecycleOwner, Observer { isLoading ->
            if(isLoading!!)
                requireView().findViewById<LoadingView>(R.id.search_loading_view).showLoading()
            else
                requireView().findViewById<LoadingView>(R.id.search_loading_view).hideLoading()
        })

        // errorMessage comes from the view model's base class and is shown as a snackbar on this
        // fragment's coordinator layout.
        searchResultsViewModel.errorMessage.observe(viewLifecycleOwner, Observer { message ->
            showSnackbar(message!!)
        })

        // A non-empty list replaces the adapter contents and shows the list. An empty one clears
        // the adapter, hides the list and fades in the no-results text.
        searchResultsViewModel.liveResults.observe(viewLifecycleOwner, Observer { results ->
            if(results!!.isNotEmpty()) {
                adapter.setResults(results)
                ViewUtils.hide(requireView().findViewById<TextView>(R.id.search_no_results))
                ViewUtils.show(requireView().findViewById<RecyclerView>(R.id.search_results_list))
            } else {
                adapter.setResults(emptyList())
                ViewUtils.hide(requireView().findViewById<RecyclerView>(R.id.search_results_list))
                ViewUtils.fadeIn(requireView().findViewById<TextView>(R.id.search_no_results), 500)
            }
        })

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.search_results_list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Nested scrolling is off, so the list does not pass its scrolling to an enclosing
        // scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
    }

    fun setListener(listener: SearchQueryListener) {
        this.listener = listener
    }

    /**
     * Each call starts a new search in the view model, which drops any earlier search still
     * running.
     */
    fun search(searchQuery: String) {
        searchResultsViewModel.search(searchQuery)
    }

    interface SearchQueryListener {
        fun onQuerySubmitted(query: String)
    }
}
