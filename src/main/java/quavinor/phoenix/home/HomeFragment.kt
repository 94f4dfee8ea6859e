/*
 * Shows a subreddit's post feed, driven by a fragment-scoped SubmissionListViewModel whose
 * LiveData streams are observed in onActivityCreated and rendered into the recycler, the action
 * bar spinner, the activity's sidebar, the sort selector and the search panel. User input goes
 * back the other way: adapter callbacks vote, save, mark posts read and open details, while the
 * spinner, sort selector, swipe refresh and scroll-to-bottom listener call setters on the
 * ViewModel. subredditNames is shared by the spinner adapter and two observers, so every change to
 * it is followed by notifyDataSetChanged. Search is a child SearchResultsFragment found by the tag
 * "SEARCH_RESULTS_FRAGMENT". It is added and removed together with a circular reveal of the search
 * container, and the ViewModel's search open state decides which of the two runs.
 */
package quavinor.phoenix.home

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import quavinor.phoenix.R
import quavinor.phoenix.api.query.PostRepository
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.sidebar.SubredditAboutResponse
import quavinor.phoenix.comments.PostDetailsFragment
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.searchresults.SearchResultsFragment
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.dialogs.PostActionsDialog
import quavinor.phoenix.views.recycler.PostSortSelector
import quavinor.phoenix.views.recycler.PostViewHolder
import quavinor.phoenix.views.recycler.ScrollToBottomListener
import quavinor.phoenix.views.recycler.SubmissionAdapter

/**
 * Acts as its own listener for search query submission, sort and time selection, and reaching the
 * bottom of the feed.
 */
class HomeFragment : BaseFragment(), SearchResultsFragment.SearchQueryListener,
        PostSortSelector.OnSortSelectedListener, ScrollToBottomListener.OnBottomReachedListener {

    /**
     * Lazy so the ViewModel is first requested after the fragment is attached.
     * ViewModelProviders.of(this) scopes it to this fragment, so it outlives view recreation and
     * configuration changes.
     */
    private val homeViewModel: SubmissionListViewModel by lazy {
        ViewModelProviders.of(this).get(SubmissionListViewModel::class.java)
    }
    /**
     * The adapter is given the subredditNames list itself, which is why the observers mutate that
     * list in place and never replace it.
     */
    private val subredditSpinnerAdapter: SubredditSpinnerAdapter by lazy {
        SubredditSpinnerAdapter(requireContext(), R.layout.layout_spinner_item_subreddit,
                subredditNames)
    }
    /**
     * Resolved from the action bar's custom view, so it is null when there is no action bar or
     * custom view. It is first read after setupActionBar in onActivityCreated, and whatever the
     * first read returns, null included, is kept.
     */
    private val subredditSpinner: Spinner? by lazy {
        (activity as MainActivity).supportActionBar?.customView
                ?.findViewById<Spinner>(R.id.actionbar_subreddit_spinner)
    }
    /**
     * Positions in this list are spinner positions, so onItemSelected can index it directly.
     */
    private val subredditNames = mutableListOf<String>()
    /**
     * Holds the last non-empty post list and is reset to empty when posts emits null. An empty
     * emission leaves it unchanged. onBottomReached reads its last element as the paging key.
     */
    private var submissions = emptyList<Submission>()
    /**
     * The adapter position is passed along so the ViewModel can report it back in voteChange,
     * which finds the row to update.
     */
    private val onUpvoteClicked: (Submission, Int) -> Unit =
            { submission, position -> homeViewModel.upvoteSubmission(submission, position) }
    private val onDownvoteClicked: (Submission, Int) -> Unit =
            { submission, position -> homeViewModel.downvoteSubmission(submission, position) }
    /**
     * The position is ignored. The dialog is created with the current saved flag, and its save
     * action toggles that state through the ViewModel.
     */
    private val onPostLongClick: (Submission, Int) -> Unit =
            { submission, _ ->
                val listener = object : PostActionsDialog.PostActionsListener {
                    override fun onSaveClicked() {
                        homeViewModel.toggleSubmissionSave(submission)
                    }
                    override fun onMessageClicked() {
                        messageUser(submission.rawAuthor)
                    }
                }
                val dialog = PostActionsDialog.PostActionsFactory().newInstance(submission.saved, listener)
                dialog.show(requireActivity().supportFragmentManager, "DIALOG_TAG")
            }
    /**
     * The adapter gets a copy with hasSeen set, so the row shows as read at once, while the
     * ViewModel gets the submission as it was clicked.
     */
    private val onPostClicked: (Submission) -> Unit =
            {
                val viewedSubmission = it.copy(hasSeen = true)
                submissionAdapter.markSubmissionRead(viewedSubmission)
                homeViewModel.markSubmissionViewed(it)
                (activity as MainActivity).openCommentTree(it)
            }
    /**
     * Marks the post read the same way as onPostClicked, then replaces the main container with
     * PostDetailsFragment and adds it to the back stack, so Back returns to the feed.
     */
    private val onThumbnailClicked: (Submission) -> Unit =
            {
                val viewedSubmission = it.copy(hasSeen = true)
                submissionAdapter.markSubmissionRead(viewedSubmission)
                homeViewModel.markSubmissionViewed(it)
                requireActivity().supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, PostDetailsFragment.newInstance(it)).addToBackStack(null).commit()
            }
    /**
     * The swipe spinner is stopped at once. Progress is then shown by the LoadingView, which
     * follows homeViewModel.loading.
     */
    private val onRefresh: () -> Unit = {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing = false
        homeViewModel.refresh()
    }
    // The third constructor parameter is left at its default
    private val submissionAdapter = SubmissionAdapter(
            onPostClicked,
            onThumbnailClicked,
            onPostLongClick = onPostLongClick,
            onUpvoteClicked = onUpvoteClicked,
            onDownvoteClicked = onDownvoteClicked
    )

    /**
     * Inflated without attaching, with the container supplying layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_home, container, false)

    /**
     * The lint warning is suppressed because the action bar layout is inflated with a null root
     * further down.
     */
    @SuppressLint("InflateParams")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        homeViewModel.voteChange.observe(viewLifecycleOwner,
                object : Observer<VoteViewModel.VoteChange> {
                    override fun onChanged(voteChange: VoteViewModel.VoteChange) {
                        // findViewHolderForAdapterPosition returns null for rows that are not laid
                        // out, so vote changes for off-screen posts are skipped here.
                        val holder = requireView().findViewById<RecyclerView>(R.id.home_post_recycler)
                                .findViewHolderForAdapterPosition(voteChange.position) as? PostViewHolder ?: return
                        // For example, UP calls setUpvoted(true), and NONE clears both vote states
                        // through clearVotes.
                        when (voteChange.vote) {
                            VoteViewModel.VoteChange.Vote.NONE -> holder.clearVotes()
                            VoteViewModel.VoteChange.Vote.UP -> holder.setUpvoted(true)
                            VoteViewModel.VoteChange.Vote.DOWN -> holder.setDownvoted(true)
                        }
                    }
                })
        homeViewModel.loading.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean) {
                if (isLoading) {
                    requireView().findViewById<LoadingView>(R.id.home_loading_view).showLoading()
                } else {
                    requireView().findViewById<LoadingView>(R.id.home_loading_view).hideLoading()
                }
            }
        })
        homeViewModel.sideBar.observe(viewLifecycleOwner, object : Observer<SubredditAboutResponse.SubredditDetails> {
            override fun onChanged(details: SubredditAboutResponse.SubredditDetails) {

                // The sidebar belongs to the activity layout, not this fragment's view, so it is
                // looked up through requireActivity.
                val sideBar = requireActivity().findViewById<View>(R.id.sidebar_container)

                // For example, displayName "pics" with over18 set gives "pics - NSFW", and with it
                // unset just "pics".
                val nsfw = if (details.over18) " - NSFW" else ""
                sideBar.findViewById<TextView>(R.id.sidebar_name).text = details.displayName + nsfw

                sideBar.findViewById<TextView>(R.id.sidebar_title).text = details.title
                // createdUtc is appended as-is, with no date formatting.
                sideBar.findViewById<TextView>(R.id.sidebar_created).text = "Created on " +
                        details.createdUtc
                sideBar.findViewById<TextView>(R.id.sidebar_subscriber_count).text =
                        "Total subscribers - " + details.subscribers
                sideBar.findViewById<TextView>(R.id.sidebar_active_user_count).text =
                        "Active users - " + details.activeUserCount
                ViewUtils.loadImage(sideBar.findViewById<ImageView>(R.id.sidebar_image), requireContext(),
                        details.headerImg, null)
                sideBar.findViewById<TextView>(R.id.sidebar_description).text =
                        details.publicDescription
            }
        })
        homeViewModel.subreddits.observe(viewLifecycleOwner, object : Observer<List<String>> {
            override fun onChanged(subReddits: List<String>) {
                // The list is cleared and refilled in place so the spinner adapter's reference
                // stays valid.
                subredditNames.clear()
                subredditNames.addAll(subReddits)
                subredditSpinnerAdapter.notifyDataSetChanged()
            }
        })
        // The open or closed state lives in the ViewModel. Buttons only toggle it, and this
        // observer does the actual showing or hiding.
        homeViewModel.getSearchOpenState().observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isOpen: Boolean) {
                if (isOpen) {
                    showSearchResults()
                } else {
                    hideSearchResults()
                }
            }
        })
        homeViewModel.arrangement.observe(viewLifecycleOwner,
                object : Observer<SubmissionListViewModel.PostArrangements> {
                    override fun onChanged(arrangement: SubmissionListViewModel.PostArrangements) {
                        // Sort changes go through the ViewModel and come back here, so the
                        // selector always shows what the ViewModel holds.
                        requireView().findViewById<PostSortSelector>(R.id.post_sort_selector)
                                .selectModes(arrangement.sort, arrangement.time)
                    }
                })
        homeViewModel.errorMessage.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(errorMessage: String) {
                showSnackbar(errorMessage)
            }
        })
        homeViewModel.subredditTitle.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(subreddit: String) {
                // A title missing from the list is appended and selected as the last position. For
                // example, with names [a, b] and title c, the list becomes [a, b, c] and position
                // 2 is selected.
                val position = subredditNames.indexOf(subreddit)
                if (position >= 0) {
                    subredditSpinner?.setSelection(position)
                } else {
                    subredditNames.add(subreddit)
                    subredditSpinnerAdapter.notifyDataSetChanged()
                    subredditSpinner?.setSelection(subredditSpinnerAdapter.count - 1)
                }
            }
        })
        // Null clears the feed and shows the empty recycler. An empty list hides the recycler and
        // fades in the no-content text over 500 ms, keeping the previous adapter data and the
        // submissions field. A non-empty list replaces both.
        homeViewModel.posts.observe(viewLifecycleOwner, object : Observer<List<Submission>?> {
            override fun onChanged(submissions: List<Submission>?) {
                if (submissions == null) {
                    this@HomeFragment.submissions = emptyList()
                    submissionAdapter.setSubmissions(emptyList())
                    ViewUtils.show(requireView()
                            .findViewById<RecyclerView>(R.id.home_post_recycler))
                    ViewUtils.hide(requireView()
                            .findViewById<TextView>(R.id.home_no_content_found))
                } else if (submissions.isEmpty()) {
                    ViewUtils.hide(requireView()
                            .findViewById<RecyclerView>(R.id.home_post_recycler))
                    ViewUtils.fadeIn(requireView()
                            .findViewById<TextView>(R.id.home_no_content_found), 500)
                } else {
                    this@HomeFragment.submissions = submissions
                    submissionAdapter.setSubmissions(submissions)
                    ViewUtils.show(requireView()
                            .findViewById<RecyclerView>(R.id.home_post_recycler))
                    ViewUtils.hide(requireView()
                            .findViewById<TextView>(R.id.home_no_content_found))
                }
            }
        })
        // The view is inflated with a null parent, which is why InflateParams is suppressed on
        // this method.
        val actionBarView = LayoutInflater.from(activity)
                .inflate(R.layout.actionbar_spinner, null)
        // setupActionBar comes from the base class. The spinner is read from the action bar's
        // custom view right after it, so this call has to come first.
        setupActionBar(actionBarView)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
                .setOnRefreshListener { onRefresh() }
        subredditSpinner?.adapter = subredditSpinnerAdapter
        subredditSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                        id: Long) {
                // The position indexes subredditNames, so that list must match what the adapter
                // shows.
                homeViewModel.setSubreddit(subredditNames[position])
                subredditSpinnerAdapter.selectedPosition = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        requireView().findViewById<RecyclerView>(R.id.home_post_recycler).let {
            it.adapter = submissionAdapter
            it.layoutManager = LinearLayoutManager(activity)
            // The listener takes this fragment as its bottom-reached callback, which leads to
            // onBottomReached.
            it.addOnScrollListener(ScrollToBottomListener(this))
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Starting to drag the feed closes the search panel.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) homeViewModel.hideSearch()
                }
            })
        }
        requireView().findViewById<PostSortSelector>(R.id.post_sort_selector)
                .setSortSelectedListener(this)
        // Both the search and close buttons only toggle the ViewModel flag. The getSearchOpenState
        // observer carries out the change.
        requireView().findViewById<ImageView>(R.id.search_button)
                .setOnClickListener { homeViewModel.toggleSearch() }
        requireView().findViewById<ImageView>(R.id.search_close_button)
                .setOnClickListener { homeViewModel.toggleSearch() }
        requireView().findViewById<ImageView>(R.id.send_button)
                .setOnClickListener { submitSearch() }
        // The keyboard follows focus. showSearchResults requests focus when its reveal ends, and
        // hideSearchResults clears it, which hides the keyboard through this listener.
        requireView().findViewById<EditText>(R.id.search_edit_text)
                .setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        ViewUtils.showKeyboard(requireView().findViewById<EditText>(R.id.search_edit_text))
                    } else {
                        ViewUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.search_edit_text))
                    }
                }
        // Only the IME search action is consumed, by returning true. Every other action returns
        // false and keeps its default handling.
        requireView().findViewById<EditText>(R.id.search_edit_text)
                .setOnEditorActionListener{ _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        submitSearch()
                        true
                    } else {
                        false
                    }
                }
        requireView().findViewById<EditText>(R.id.search_edit_text).addTextChangedListener(
                object: TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Live search runs once the text is longer than two characters: "ab" does
                        // nothing, "abc" searches. Nothing happens if no results fragment is
                        // present.
                        if (s.toString().length > 2)
                            (searchResultsFragment() as? SearchResultsFragment)?.search(s.toString())
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                                   after: Int) = Unit
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                               count: Int) = Unit
                })
        attachSearchListener()
    }

    /**
     * Back presses are handled in steps. First an expanded sort selector is collapsed. Otherwise
     * an open search panel is closed. Only when neither applies does it return false, leaving the
     * press to default handling.
     */
    override val isBackPressHandled: Boolean get() {
        val sortCollapsed = requireView().findViewById<PostSortSelector>(R.id.post_sort_selector)
                .collapseIfExpanded()
        if (!sortCollapsed) {
            if (searchResultsFragment() != null) {
                hideSearchResults()
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Pages from the name of the last post in the most recent non-empty list.
     */
    override fun onBottomReached() {
        homeViewModel.loadMorePosts(submissions.last().name)
    }

    /**
     * The ViewModel stores the mode. The arrangement observer then updates the selector.
     */
    override fun onSortModeSelected(sortMode: PostRepository.SortMode) {
        homeViewModel.setSortMode(sortMode)
    }

    override fun onTimeModeSelected(timeMode: PostRepository.TimeMode) {
        homeViewModel.setTimeMode(timeMode)
    }

    /**
     * Looked up again on every read, so it needs the fragment's view to exist.
     */
    override val coordinatorLayout: CoordinatorLayout
            get() = requireView().findViewById(R.id.home_coordinator_layout)

    private fun messageUser(user: String) {
        // Opens the messenger for the post author, with both other arguments passed as null.
        openMessenger(user, null, null)
    }

    /**
     * Empty or null text shows a message. Any other text is sent in full to the results fragment,
     * if one is attached.
     */
    private fun submitSearch() {
        if (requireView().findViewById<EditText>(R.id.search_edit_text).text.isNullOrEmpty()) {
            showSnackbar(R.string.search_empty)
        } else {
            (searchResultsFragment() as? SearchResultsFragment)?.search(
                    requireView().findViewById<EditText>(R.id.search_edit_text).text.toString())
        }
    }

    /**
     * Adds the results fragment, clears the query, fades out the sort selector and reveals the
     * search container from the centre of the search button.
     */
    private fun showSearchResults() {
        SearchResultsFragment.create().let {
            it.setListener(this)
            childFragmentManager.beginTransaction().add(R.id.search_results_container, it,
                    "SEARCH_RESULTS_FRAGMENT").commit()
            requireView().findViewById<EditText>(R.id.search_edit_text).setText("")
            val viewToFade = requireView().findViewById<PostSortSelector>(R.id.post_sort_selector)
            ViewUtils.fadeOut(viewToFade, 200)
            val searchContainer = requireView().findViewById<RelativeLayout>(R.id.search_container)
            // The centre is the midpoint of the button's bounds. For example, left 900 and right
            // 1000 give cx 950, and top 20 and bottom 120 give cy 70.
            val cx = (requireView().findViewById<ImageView>(R.id.search_button).right +
                    requireView().findViewById<ImageView>(R.id.search_button).left) / 2
            val cy = (requireView().findViewById<ImageView>(R.id.search_button).bottom +
                    requireView().findViewById<ImageView>(R.id.search_button).top) / 2
            // The radius grows from 0 to the container's width over the 300 ms set below.
            ViewAnimationUtils.createCircularReveal(
                    searchContainer, cx, cy, 0F,
                    requireView().findViewById<RelativeLayout>(R.id.search_container)
                            .width.toFloat())
                    .apply {
                        duration = 300
                        addListener(object : Animator.AnimatorListener {
                            // Focus is requested only after the reveal finishes, which brings up
                            // the keyboard through the focus listener.
                            override fun onAnimationEnd(animation: Animator) {
                                requireView().findViewById<EditText>(R.id.search_edit_text)
                                        .requestFocus()
                            }

                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                        // The container is made visible before start, otherwise the reveal would
                        // play on a hidden view.
                        requireView().findViewById<RelativeLayout>(R.id.search_container)
                                .let { ViewUtils.show(it) }
                        start()
                    }
        }
    }

    /**
     * The reverse of showSearchResults: removes the results fragment, fades the sort selector back
     * in, drops focus and shrinks the circle from the container's width to 0.
     */
    private fun hideSearchResults() {
        removeSearchResults()
        ViewUtils.fadeIn(requireView().findViewById<PostSortSelector>(R.id.post_sort_selector),
                200)
        requireView().findViewById<EditText>(R.id.search_edit_text).clearFocus()
        val searchContainer = requireView().findViewById<RelativeLayout>(R.id.search_container)
        val cx = (requireView().findViewById<ImageView>(R.id.search_button).right +
                requireView().findViewById<ImageView>(R.id.search_button).left) / 2
        val cy = (requireView().findViewById<ImageView>(R.id.search_button).bottom +
                requireView().findViewById<ImageView>(R.id.search_button).top) / 2
        ViewAnimationUtils.createCircularReveal(searchContainer, cx, cy,
                requireView().findViewById<RelativeLayout>(R.id.search_container)
                        .width.toFloat(), 0F)
                .apply {
                    duration = 300
                    addListener(object : Animator.AnimatorListener {
                        // The container is hidden only when the animation ends, so the shrinking
                        // circle stays visible while it runs.
                        override fun onAnimationEnd(animation: Animator) {
                            ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.search_container))
                        }
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    start()
                }
    }

    /**
     * A submitted query is used directly as the subreddit name, and the results fragment is
     * removed.
     */
    override fun onQuerySubmitted(query: String) {
        removeSearchResults()
        homeViewModel.setSubreddit(query)
    }

    /**
     * Registers this fragment as the listener on a results fragment that already exists, such as
     * one restored by the child fragment manager after recreation. Called at the end of
     * onActivityCreated.
     */
    private fun attachSearchListener() {
        (searchResultsFragment() as? SearchResultsFragment)?.setListener(this)
    }

    /**
     * Does nothing when no results fragment is present. commit schedules the removal instead of
     * running it immediately.
     */
    private fun removeSearchResults() {
        searchResultsFragment()?.let { childFragmentManager.beginTransaction().remove(it).commit() }
    }

    /**
     * This tag is the only link between the fragment added in showSearchResults and every later
     * lookup, so it must match there.
     */
    private fun searchResultsFragment(): Fragment? =
            childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT")

    /**
     * Only delegates to the base implementation.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
