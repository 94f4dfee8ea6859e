/*
 * Displays a list of Submission comments in a swipe-to-refresh recycler, driven entirely by
 * CommentsViewModel. Observers registered in onActivityCreated push the view model's list,
 * loading, error, save and vote state into the adapter and views. A long press on a row opens
 * CommentActionsDialog, whose callbacks route save, vote, message and reply to the view model or
 * to BaseFragment helpers. Reaching the bottom of the list asks the view model for the page after
 * the last shown comment, and a swipe asks it to reload from the start.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.dialogs.CommentActionsDialog
import quavinor.phoenix.views.recycler.ScrollToBottomListener
import quavinor.phoenix.views.recycler.SubmissionAdapter

class CommentsFragment : BaseFragment(), ScrollToBottomListener.OnBottomReachedListener {

    /**
     * Scoped to this fragment through ViewModelProviders, so the same instance and its
     * already-loaded comments outlive configuration changes instead of being fetched again.
     */
    private val commentsViewModel: CommentsViewModel by lazy {
        ViewModelProviders.of(this).get(CommentsViewModel::class.java)
    }

    /**
     * Last list received from the view model; onBottomReached reads its final element as the
     * paging cursor.
     */
    private var comments = listOf<Submission>()

    private val commentsAdapter by lazy {
        // The row's position is passed along with the model so the vote calls can target that row;
        // the dialog's initial state comes from the comment's saved, hasVote and likes values.
        SubmissionAdapter(onCommentLongClick = {
                    model: Submission, position: Int ->
            CommentActionsDialog.Factory().newInstance(model.saved, model.hasVote, model.likes,
                    object : CommentActionsDialog.Listener {

                        override fun onSave() {
                            commentsViewModel.toggleSubmissionSave(model)
                        }

                        override fun onUpvote() {
                            commentsViewModel.upvoteSubmission(model, position)
                        }

                        override fun onDownvote() {
                            commentsViewModel.downvoteSubmission(model, position)
                        }

                        override fun onMessage() {
                            openMessenger(model.rawAuthor, null, null)
                        }

                        override fun onReply() {
                            startCommentActivity(model.name, model.linkId!!)
                        }
                    }).show(requireActivity().supportFragmentManager, "DIALOG_TAG")
        })
    }


    override val coordinatorLayout: CoordinatorLayout get() {
        return requireView().findViewById(R.id.simple_refresh_coordinator)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_refresh_recycler, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Save and vote results only trigger a full redraw; the emitted value itself is ignored.
        commentsViewModel.saved.observe(viewLifecycleOwner, Observer {
            commentsAdapter.notifyDataSetChanged()
        })

        commentsViewModel.voteChange.observe(viewLifecycleOwner, Observer {
            commentsAdapter.notifyDataSetChanged()
        })

        commentsViewModel.getComments().observe(viewLifecycleOwner, Observer {
            comments = it!!
            commentsAdapter.setSubmissions(comments)
        })

        commentsViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            showSnackbar(it!!)
        })

        commentsViewModel.loading.observe(viewLifecycleOwner, Observer {
            if (it!!) {
                requireView().findViewById<LoadingView>(R.id.simple_refresh_loading_view).showLoading()
            } else {
                requireView().findViewById<LoadingView>(R.id.simple_refresh_loading_view).hideLoading()
            }
        })

        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.simple_refresh_swipe_refresh)
        // The swipe spinner is cleared right after the refresh starts, since progress is shown by
        // the LoadingView through the loading observer instead.
        refreshLayout.setOnRefreshListener(RefreshListener(refreshLayout, this))

        requireView().findViewById<RecyclerView>(R.id.simple_refresh_recycler).apply {
            adapter = commentsAdapter
            layoutManager = LinearLayoutManager(activity)
            // Calls back onBottomReached when the list is scrolled to its end.
            ScrollToBottomListener(this@CommentsFragment).run(::addOnScrollListener)
        }
    }

    // Requests the page that follows the last loaded comment.
    override fun onBottomReached() {
        commentsViewModel.loadMore(comments.last().name)
    }

    /**
     * Nested inside the fragment, so it can reach the fragment's private view model.
     */
    private class RefreshListener(val layout: SwipeRefreshLayout, val fragment: CommentsFragment) : SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            fragment.commentsViewModel.refresh()
            layout.isRefreshing = false
        }
    }
}
