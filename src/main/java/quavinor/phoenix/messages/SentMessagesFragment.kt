package quavinor.phoenix.messages

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.api.repository.MessageListing
import quavinor.phoenix.views.recycler.SentMessagesAdapter
import rx.Single

/**
 * The sent tab: rows show the destination and offer no actions.
 */
class SentMessagesFragment : InboxFragment() {

    override val inboxViewModel: InboxViewModel by lazy {
        ViewModelProviders.of(this).get(SentMessagesViewModel::class.java)
    }

    private val sentAdapter = SentMessagesAdapter()

    override fun createAdapter(): RecyclerView.Adapter<*> = sentAdapter

    override fun showMessages(messages: List<Message>) {
        sentAdapter.setMessages(messages)
    }
}

class SentMessagesViewModel : InboxViewModel() {

    override fun fetch(after: String): Single<MessageListing> = messageRepository.getSent(after)
}
