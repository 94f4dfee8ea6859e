/*
 * Shows the user's own posts in a swipe-to-refresh list, backed by a UserPostsViewModel and a
 * SubmissionAdapter. Row taps, votes and long presses go to lambdas that call the view model, open
 * the post's url or show a PostActionsDialog. onActivityCreated observes the model's vote changes,
 * errors, loading flag and post list, then attaches the adapter, layout manager and a scroll
 * listener. When the list reaches its end, the scroll listener pages in more posts, using the last
 * post's name as the cursor.
 */
package quavinor.phoenix.comments2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.home.VoteViewModel.VoteChange.Vote
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.views.dialogs.PostActionsDialog
import quavinor.phoenix.views.recycler.PostViewHolder
import quavinor.phoenix.views.recycler.ScrollToBottomListener
import quavinor.phoenix.views.recycler.SubmissionAdapter
import kotlinx.android.synthetic.main.fragment_simple_refresh_recycler.*

class PostsFragment : BaseFragment(), ScrollToBottomListener.OnBottomReachedListener {

    // Lazy, so the view model is fetched from this fragment's provider only on first use.
    private val postsViewModel: UserPostsViewModel by lazy {
        ViewModelProviders.of(this).get(UserPostsViewModel::class.java)
    }
    // Lazy because the handler lambdas passed here are declared further down and property
    // initializers run in declaration order, so building the adapter eagerly would capture them
    // before they are set.
    private val postsAdapter: SubmissionAdapter by lazy {
        SubmissionAdapter(onPostSelected, onPostOpened, onPostLongClick = onPostOptionsClick, onUpvoteClicked = onVoteUp, onDownvoteClicked = onVoteDown)
    }
    // Mirrors the last list sent to the adapter so onBottomReached can read the final post's name.
    private var posts: List<Submission> = listOf()

    // Selecting a post does nothing on this tab
    private val onPostSelected: (Submission) -> Unit = { }
    // The trailing Unit makes this lambda's type end in Unit whatever the view model call returns.
    private val onVoteUp = { model: Submission, position: Int ->
        postsViewModel.upvoteSubmission(model, position)
        Unit
    }
    private val onVoteDown = { model: Submission, position: Int ->
        postsViewModel.downvoteSubmission(model, position)
    }
    private val onPostOpened: (Submission) -> Unit = { openUrl(it.url) }
    // The dialog starts from the post's current saved flag; save toggles it through the view model
    // and message writes to the post's author.
    private val onPostOptionsClick = { model: Submission, _: Int ->
        val dialog = PostActionsDialog.PostActionsFactory().newInstance(model.saved, object : PostActionsDialog.PostActionsListener {
            override fun onSaveClicked() {
                postsViewModel.toggleSubmissionSave(model)
            }

            override fun onMessageClicked() {
                openMessenger(model.rawAuthor, null, null)
            }
        })
        dialog.show(parentFragmentManager, "DIALOG_TAG")
        Unit
    }

    override val coordinatorLayout: CoordinatorLayout get() = simple_refresh_coordinator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_simple_refresh_recycler, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only rows that are currently laid out are updated: for any other position the safe cast
        // yields null and the change is dropped.
        postsViewModel.voteChange.observe(this, Observer { (position, vote) ->
            val holder = simple_refresh_recycler.findViewHolderForAdapterPosition(position) as? PostViewHolder ?: return@Observer
            when (vote) {
                Vote.NONE -> holder.clearVotes()
                Vote.UP -> holder.setUpvoted(true)
                Vote.DOWN -> holder.setDownvoted(true)
                else -> {}
            }
        })
        postsViewModel.errorMessage.observe(this, Observer { message -> showSnackbar(message) })
        postsViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                simple_refresh_loading_view.showLoading()
            } else {
                simple_refresh_loading_view.hideLoading()
            }
        })
        // The stored list is replaced before the adapter gets it, so paging always uses the list
        // that is on screen.
        postsViewModel.getPosts().observe(this, Observer { posts ->
            this.posts = posts
            postsAdapter.setSubmissions(posts)
        })
        simple_refresh_swipe_refresh.setOnRefreshListener(PostsRefreshListener(simple_refresh_swipe_refresh, this))
        simple_refresh_recycler.adapter = postsAdapter
        simple_refresh_recycler.layoutManager = LinearLayoutManager(activity)
        simple_refresh_recycler.addOnScrollListener(ScrollToBottomListener(this))
    }

    // Clears the swipe spinner at once and leaves progress display to the loading observer.
    private class PostsRefreshListener(private val layout: SwipeRefreshLayout, private val fragment: PostsFragment) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            fragment.postsViewModel.reload()
            layout.isRefreshing = false
        }
    }

    // Passes the oldest shown post's name as the page cursor; the view model ignores a cursor it
    // already requested.
    override fun onBottomReached() {
        postsViewModel.loadMore(posts.last().name)
    }
}
