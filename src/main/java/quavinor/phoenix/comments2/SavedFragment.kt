/*
 * Lists saved submissions in a swipe-to-refresh recycler and sends each user action back to
 * SavedViewModel. The handler lambdas are handed to SubmissionAdapter, and the long-press handlers
 * open action dialogs whose callbacks also call the view model. The view model's submission list
 * is copied into a field and into the adapter, while the vote, save, error and loading streams
 * only redraw or update views. Reaching the bottom of the list asks for the next page using the
 * last submission's name, and a swipe starts over from the first page.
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
import quavinor.phoenix.views.dialogs.CommentActionsDialog
import quavinor.phoenix.views.dialogs.PostActionsDialog
import quavinor.phoenix.views.recycler.PostViewHolder
import quavinor.phoenix.views.recycler.ScrollToBottomListener
import quavinor.phoenix.views.recycler.SubmissionAdapter

import kotlinx.android.synthetic.main.fragment_simple_refresh_recycler.*

class SavedFragment : BaseFragment(), ScrollToBottomListener.OnBottomReachedListener {

    // Tapping a post body does nothing; only thumbnails, vote buttons and long presses act.
    private val onPostClicked: (Submission) -> Unit = NoOpHandler::invokeNoOp

    private val onUpvoteClicked: (Submission, Int) -> Unit =
        { m, pos -> savedViewModel.upvoteSubmission(m, pos) }

    private val onDownvoteClicked: (Submission, Int) -> Unit =
        { m, pos -> savedViewModel.downvoteSubmission(m, pos) }

    private val onThumbnailClicked: (Submission) -> Unit =
        { openUrl(it.url) }

    // Each long press builds a fresh listener that captures the pressed submission and its adapter
    // position, so every dialog action applies to that row and votes carry the row's position.
    private val onCommentLongClick: (Submission, Int) -> Unit =
        onCommentLongClick@{ m, pos ->
            val listener = object : CommentActionsDialog.Listener {
                override fun onSave() = savedViewModel.toggleSubmissionSave(m)
                override fun onUpvote() = savedViewModel.upvoteSubmission(m, pos)
                override fun onDownvote() = savedViewModel.downvoteSubmission(m, pos)
                override fun onMessage() = openMessenger(m.rawAuthor, null, null)
                override fun onReply() = startCommentActivity(m.name, m.permalink!!)
            }
            // The dialog gets the current saved and vote state so it can show them; both dialogs
            // share one tag.
            CommentActionsDialog.Factory().newInstance(m.saved, m.hasVote, m.likes, listener).show(parentFragmentManager, "DIALOG_TAG")
        }

    private val onPostLongClick: (Submission, Int) -> Unit =
        onPostLongClick@{ m, _ ->
            val listener = object : PostActionsDialog.PostActionsListener {
                override fun onSaveClicked() = savedViewModel.toggleSubmissionSave(m)
                override fun onMessageClicked() = openMessenger(m.rawAuthor, null, null)
            }
            PostActionsDialog.PostActionsFactory().newInstance(m.saved, listener).show(parentFragmentManager, "DIALOG_TAG")
        }

    // This is a synthetic view lookup, so it only works after onCreateView has inflated the
    // layout.
    override val coordinatorLayout: CoordinatorLayout get() =
            simple_refresh_coordinator

    // Scoped to this fragment through ViewModelProviders, so the view model and its loaded pages
    // survive a configuration change; it is created on first use in onActivityCreated.
    private val savedViewModel by lazy { ViewModelProviders.of(this).get(SavedViewModel::class.java) }
    private val savedAdapter by lazy { SubmissionAdapter(onPostClicked, onThumbnailClicked, onCommentLongClick, onPostLongClick,
                                                         onUpvoteClicked, onDownvoteClicked) }
    // Holds the last list emitted by the view model, kept only to supply the paging cursor in
    // onBottomReached.
    private var submissions = emptyList<Submission>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_simple_refresh_recycler, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are registered again for the new view.
        savedViewModel.getSubmissions().observe(viewLifecycleOwner, Observer {
            submissions = it
            savedAdapter.setSubmissions(it)
        })

        // Vote and save changes only trigger a full redraw of the current list; no new list is
        // set.
        savedViewModel.voteChange.observe(viewLifecycleOwner, Observer { savedAdapter.notifyDataSetChanged() })
        savedViewModel.saved.observe(viewLifecycleOwner, Observer { savedAdapter.notifyDataSetChanged() })

        savedViewModel.errorMessage.observe(viewLifecycleOwner, Observer { showSnackbar(it) })
        savedViewModel.loading.observe(viewLifecycleOwner, Observer {
            if (it) {
                simple_refresh_loading_view.showLoading()
            } else {
                simple_refresh_loading_view.hideLoading()
            }
        })

        // This second observer of the same stream also sets the vote icons on the visible row;
        // rows that are off screen give null and are skipped.
        savedViewModel.voteChange.observe(viewLifecycleOwner, Observer {
            // Update the vote state of the view holder at the changed position.
            (simple_refresh_recycler.findViewHolderForAdapterPosition(it.position) as? PostViewHolder)?.run {
                when (it.vote) {
                    Vote.NONE -> clearVotes()
                    Vote.UP -> setUpvoted(true)
                    Vote.DOWN -> setDownvoted(true)
                }
            }
        })

        val swipeRefreshLayout = simple_refresh_swipe_refresh
        swipeRefreshLayout.setOnRefreshListener(RefreshListener(swipeRefreshLayout, this))
        simple_refresh_recycler.run {
            adapter = savedAdapter
            layoutManager = LinearLayoutManager(activity)
            addOnScrollListener(ScrollToBottomListener(this@SavedFragment))
        }
    }

    // The name of the last submission is the cursor for the following page; loadMore ignores
    // repeated cursors and calls made while a page is loading.
    override fun onBottomReached() = savedViewModel.loadMore(submissions.last().name)

    class RefreshListener(private val layout: SwipeRefreshLayout,
                          private val fragment: SavedFragment) : SwipeRefreshLayout.OnRefreshListener {
        // The swipe spinner is hidden at once; progress for the reload is shown through the
        // loading observer instead.
        override fun onRefresh() {
            fragment.savedViewModel.refresh()
            layout.isRefreshing = false
        }

    }

    private object NoOpHandler {

        fun invokeNoOp(submission: Submission) { /* no-op */
        }
    }
}
