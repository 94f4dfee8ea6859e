/*
 * Loads a subreddit's posts page by page, marks the ones already seen, drops filtered or duplicate
 * posts, and exposes the results as LiveData alongside the subreddit list, sort arrangement,
 * sidebar and search panel state. Construction requests the subscribed subreddits (or uses the
 * defaults), the sidebar and the first page. Changing subreddit, sort or time, or refreshing,
 * clears the list and reloads from an empty cursor, while loadMorePosts appends the next page. The
 * accumulated list, the paging cursor, the in-flight flag and the load counter are shared by every
 * load path.
 */
package quavinor.phoenix.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.account.AccountManager
import quavinor.phoenix.api.account.AccountRepository
import quavinor.phoenix.api.account.AccountRepositoryProvider
import quavinor.phoenix.api.search.SubredditSearchResponse
import quavinor.phoenix.api.query.Listing
import quavinor.phoenix.api.query.PostRepository
import quavinor.phoenix.api.query.PostRepositoryProvider
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.sidebar.SidebarRepository
import quavinor.phoenix.api.sidebar.SidebarRepositoryHolder
import quavinor.phoenix.api.sidebar.SubredditAboutResponse
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.settings.PostWordFilters
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.util.TextFormat

/**
 * The repositories and account objects default to shared holders, and meRepository and
 * sessionManager are only used during init.
 */
class SubmissionListViewModel constructor(
    private val submissionRepository: PostRepository = PostRepositoryProvider.getDefaultRepository(),
    private val subRedditRepository: SidebarRepository = SidebarRepositoryHolder.repository,
    private val viewedSubmissionRepository: ViewedSubmissionRepository = ViewedSubmissionRepositoryHolder.repository,
    meRepository: AccountRepository = AccountRepositoryProvider.repository,
    sessionManager: AccountManager = AccountHolder.accountManager
) : VoteViewModel() {

    data class PostArrangements(
        val sort: PostRepository.SortMode,
        val time: PostRepository.TimeMode
    )

    data class SubmissionCombination(
        val listing: Listing,
        val seenPostIds: List<String>
    )

    // Whether the search panel is open
    private var isSearchOpen: Boolean = false
    /**
     * Set when a page request starts and cleared when it succeeds or fails, so loadMorePosts does
     * not stack requests while a page is pending.
     */
    private var isFetchingPosts: Boolean = false
    // Counts fresh loads, so a page that answers after the list was cleared is dropped.
    private var loads = 0

    /**
     * Cursor of the last page requested, so a repeated request for the same page is ignored.
     */
    private var lastAfter: String = ""
    /**
     * The path passed to getPosts: "" for the front page, "/r/all" for all, otherwise "/r/name".
     */
    private var subredditPath: String = ""
    private var subreddit: String = PhoenixApplication.getString(R.string.front_page)
    private var sortMode = PostRepository.SortMode.SORT_MODE_HOT
    private var timeMode = PostRepository.TimeMode.TIME_MODE_DAY

    private val defaultSubreddits = listOf("Front Page", "All")

    /**
     * Grows across pages and is emptied on every fresh load; the same instance is handed to
     * postsData.
     */
    private var submissions: MutableList<Submission> = mutableListOf()

    private val subredditsData = MutableLiveData<List<String>>()
    val subreddits: LiveData<List<String>> = subredditsData

    private val postsData = MutableLiveData<List<Submission>>()
    val posts: LiveData<List<Submission>> = postsData

    private val arrangementData = MutableLiveData<PostArrangements>()
    val arrangement: LiveData<PostArrangements> = arrangementData

    private val subredditTitleData = MutableLiveData<String>()
    val subredditTitle: LiveData<String> = subredditTitleData

    private val searchOpenData = MutableLiveData<Boolean>()
    fun getSearchOpenState(): LiveData<Boolean> = searchOpenData

    private val sideBarData = MutableLiveData<SubredditAboutResponse.SubredditDetails>()
    val sideBar: LiveData<SubredditAboutResponse.SubredditDetails> = sideBarData

    init {
        // Signed-in users get the defaults followed by their subscriptions; everyone else gets
        // only the defaults.
        if (sessionManager.isLoggedIn) {
            addSubscription(
                meRepository.getSubreddits()
                    .subscribe(::onSubredditsData, ::onSubredditsError)
            )
        } else {
            subredditsData.value = defaultSubreddits
        }

        arrangementData.value = SubmissionListViewModel.PostArrangements(sortMode, timeMode)

        loadSideBar()
        loadPosts("", true)
    }

    fun loadMorePosts(after: String) {
        // Example: two scroll events that both report cursor "abc" start only one request. Nothing
        // is paged until a first page has added at least one post.
        if (after != lastAfter && submissions.size > 0) {
            if (!isFetchingPosts) {
                loadPosts(after, false)
            }
        }
    }

    fun markSubmissionViewed(submission: Submission) {
        // Posts with a null id are not recorded, and the result and any error of markViewed are
        // ignored.
        submission.id?.let { submissionId ->
            viewedSubmissionRepository.markViewed(submissionId)
                .subscribe({}, {})
        }
    }

    fun setSortMode(sortMode: PostRepository.SortMode) {
        this.sortMode = sortMode
        // Choosing a sort resets the time window to a day; choosing a time window below forces the
        // top sort.
        this.timeMode = PostRepository.TimeMode.TIME_MODE_DAY
        loadPosts("", true)
    }

    fun setTimeMode(timeMode: PostRepository.TimeMode) {
        this.sortMode = PostRepository.SortMode.SORT_MODE_TOP
        this.timeMode = timeMode
        loadPosts("", true)
    }

    fun refresh() {
        loadPosts("", true)
    }

    fun toggleSearch() {
        if (isSearchOpen) {
            hideSearch()
        } else {
            showSearch()
        }
    }

    fun setSubreddit(subreddit: String) {
        // Picking a subreddit closes the search panel.
        hideSearch()
        this.subreddit = subreddit.ifEmpty { PhoenixApplication.getString(R.string.front_page) }

        // This uses the raw argument, so an empty name falls to the else branch and gets the front
        // page path; "pics" becomes "/r/pics".
        this.subredditPath = when {
            subreddit == PhoenixApplication.getString(R.string.front_page) -> {
                ""
            }
            subreddit == PhoenixApplication.getString(R.string.all) -> {
                "/r/all"
            }
            subreddit.isNotEmpty() -> {
                "/r/$subreddit"
            }
            else -> {
                ""
            }
        }

        loadPosts("", true)
        loadSideBar()
    }

    private fun loadSideBar() {
        // The title updates immediately, and a failed sidebar fetch is ignored, leaving the
        // previous sidebar in place.
        subredditTitleData.value = subreddit
        addSubscription(
            subRedditRepository.fetchSidebar(subreddit)
                .subscribe(::onSideBarData, {})
        )
    }

    private fun onSideBarData(response: SubredditAboutResponse) {
        sideBarData.value = response.data
    }

    private fun showSearch() {
        // A null state counts as closed, so the first call always opens the search panel.
        if (searchOpenData.value != true) {
            searchOpenData.value = true
            isSearchOpen = true
        }
    }

    fun hideSearch() {
        if (searchOpenData.value == true) {
            searchOpenData.value = false
            isSearchOpen = false
        }
    }

    private fun loadPosts(after: String, clearPosts: Boolean) {

        if (clearPosts) {
            // Bumping the counter and publishing null lets observers show an empty list while the
            // new page loads.
            loads++
            submissions.clear()
            postsData.value = null
        }

        // Example: a page for one subreddit is requested with load 1, the user switches subreddit
        // so loads becomes 2, and when the old page arrives 1 != 2, so it is dropped.
        val load = loads
        isFetchingPosts = true
        lastAfter = after

        val observable = (
            submissionRepository.getPosts(subredditPath, sortMode, timeMode, after)
        ).applyLoadingState()

        // Seen ids are fetched after each page arrives, and both subscriptions are registered so
        // they can be disposed with the ViewModel.
        addSubscription(
            observable.subscribe(
                { loadedPosts ->
                    addSubscription(viewedSubmissionRepository.loadSeenPostIds().subscribe(
                        { ids -> if (load == loads) handlePostsLoaded(SubmissionCombination(loadedPosts, ids)) },
                        { throwable -> onPostsError(throwable) }
                    ))
                },
                { throwable -> onPostsError(throwable) }
            )
        )
    }

    private fun handlePostsLoaded(combination: SubmissionListViewModel.SubmissionCombination) {

        // A listing without data or children yields an empty page, which still republishes the
        // current list.
        val loadedPosts = combination.listing.data?.children.orEmpty()
        val seenIds = combination.seenPostIds

        isFetchingPosts = false

        // Filters are read from preferences on every page; when none are stored, the default is an
        // empty filter list, which blocks nothing.
        val defaultFiltersJson = Gson().toJson(PostWordFilters(mutableListOf<String>()))
        val filtersData = Prefs.getString("SETTINGS_WORD_FILTER_KEY", defaultFiltersJson)
        val wordFilters = Gson().fromJson(filtersData, PostWordFilters::class.java)

        for (post in loadedPosts) {

            var convertedSubmission = Submission.fromListingChild(post)

            // Seen posts are kept but marked seen rather than dropped.
            if (seenIds.find { it == convertedSubmission.id } != null) {
                convertedSubmission = convertedSubmission.withHasSeen(true)
            }

            // Posts already in the list are skipped, so overlapping pages add no duplicates; two
            // posts with null ids also count as the same post.
            if (submissions.none { s -> s.id == convertedSubmission.id }) {

                // Check to see if the submission title contains a filter
                var blocked = false
                for (filter in wordFilters.filters) {
                    // The match is a case-insensitive substring, so filter "Cat" blocks a title
                    // "Concatenate"; a null title is never blocked.
                    if (convertedSubmission.title?.toLowerCase()?.contains(filter.toLowerCase()) == true) {
                        blocked = true
                    }
                }

                if (!blocked) {
                    if (convertedSubmission.isNsfw) {
                        // NSFW posts are shown unless the preference has been stored as false.
                        if (Prefs.getBoolean("SETTINGS_SHOW_NSFW_KEY", true)) {
                            submissions.add(convertedSubmission)
                        }
                    } else {
                        submissions.add(convertedSubmission)
                    }
                }
            }
        }

        postsData.value = submissions
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onPostsError(throwable: Throwable) {
        // The flag and the cursor are cleared so a later scroll can retry.
        isFetchingPosts = false
        lastAfter = ""
        // The message is exposed through the errorState inherited from VoteViewModel.
        errorState.value = (
            PhoenixApplication.getString(
                R.string.error_loading_posts
            )
        )
    }

    private fun onSubredditsData(response: SubredditSearchResponse) {
        // Missing display names become empty strings; the names are capitalized and then sorted,
        // and they follow the two defaults.
        val subscribedSubreddits = response.data?.children.orEmpty()
            .map {
                TextFormat.capitalize(it.data?.displayName.orEmpty())
            }
            .sorted()
        subredditsData.value = (
            defaultSubreddits + subscribedSubreddits
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSubredditsError(e: Throwable) {
        // On failure the subreddit list is left unset, and only an error message is posted.
        errorState.value = (
            PhoenixApplication.getString(
                R.string.error_loading_subreddits
            )
        )
    }
}
