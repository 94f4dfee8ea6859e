package quavinor.phoenix.messages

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
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.dialogs.MessageActionsDialog
import quavinor.phoenix.views.recycler.MessagesAdapter
import quavinor.phoenix.views.recycler.ScrollToBottomListener

/**
 * The inbox tab: pull to refresh, paging at the bottom, and message actions on tap. The unread
 * and sent tabs reuse it with their own view model.
 */
open class InboxFragment : BaseFragment(), ScrollToBottomListener.OnBottomReachedListener {

    protected open val inboxViewModel: InboxViewModel by lazy {
        ViewModelProviders.of(this).get(InboxViewModel::class.java)
    }

    /**
     * Last list published by the view model; its final entry's name is the paging cursor.
     */
    private var messages = listOf<Message>()

    private val messagesAdapter by lazy { MessagesAdapter(::showMessageActions) }

    override val coordinatorLayout: CoordinatorLayout
        get() = requireView().findViewById(R.id.simple_refresh_coordinator)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_refresh_recycler, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        inboxViewModel.messages.observe(viewLifecycleOwner, Observer {
            messages = it
            showMessages(it)
        })
        inboxViewModel.errorMessage.observe(viewLifecycleOwner, Observer { showSnackbar(it) })
        inboxViewModel.loading.observe(viewLifecycleOwner, Observer {
            if (it) {
                requireView().findViewById<LoadingView>(R.id.simple_refresh_loading_view).showLoading()
            } else {
                requireView().findViewById<LoadingView>(R.id.simple_refresh_loading_view).hideLoading()
            }
        })

        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.simple_refresh_swipe_refresh)
        refreshLayout.setOnRefreshListener {
            inboxViewModel.refresh()
            // Load progress shows through the LoadingView.
            refreshLayout.isRefreshing = false
        }

        requireView().findViewById<RecyclerView>(R.id.simple_refresh_recycler).apply {
            adapter = createAdapter()
            layoutManager = LinearLayoutManager(activity)
            addOnScrollListener(ScrollToBottomListener(this@InboxFragment))
        }
    }

    protected open fun createAdapter(): RecyclerView.Adapter<*> = messagesAdapter

    protected open fun showMessages(messages: List<Message>) {
        messagesAdapter.setMessages(messages)
    }

    override fun onBottomReached() {
        if (messages.isNotEmpty()) inboxViewModel.loadMore(messages.last().name)
    }

    private fun showMessageActions(message: Message) {
        // Comment replies are answered in their thread, not by private message.
        MessageActionsDialog.Factory().newInstance(!message.wasComment, object : MessageActionsDialog.Listener {
            override fun onMarkRead() {
                inboxViewModel.markAsRead(message.name, true)
            }

            override fun onDelete() {
                inboxViewModel.deleteMessage(message.name)
            }

            override fun onReply() {
                openMessenger(message.author, "re: " + message.subject, message.body)
            }
        }).show(requireActivity().supportFragmentManager, MessageActionsDialog.dialogTag)
    }
}
