package quavinor.phoenix.messages

import androidx.lifecycle.ViewModelProviders
import quavinor.phoenix.api.repository.MessageListing
import rx.Single

/**
 * The unread tab: the inbox screen over the unread folder.
 */
class UnreadMessagesFragment : InboxFragment() {

    override val inboxViewModel: InboxViewModel by lazy {
        ViewModelProviders.of(this).get(UnreadMessagesViewModel::class.java)
    }
}

class UnreadMessagesViewModel : InboxViewModel() {

    override fun fetch(after: String): Single<MessageListing> = messageRepository.getUnread(after)
}
