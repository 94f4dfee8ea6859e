package quavinor.phoenix.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.MessageListing
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.NotificationHelper
import quavinor.phoenix.phoenix.PhoenixApplication
import rx.Single

open class InboxViewModel(
        protected val messageRepository: MessageRepository = MessageRepositoryHolder.repository
) : BaseViewModel() {

    private val mutableMessages = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> = mutableMessages
    private val messageList = mutableListOf<Message>()

    private var lastCursor = ""
    private var isFetching = false

    init {
        fetchPage("")
    }

    /**
     * Requests the first page again but keeps messageList, so entries already held stay and only
     * new ids are added.
     */
    fun refresh() {
        fetchPage("")
    }

    fun loadMore(after: String) {
        // Skips the request if this cursor was the last one requested, a fetch is still running,
        // or nothing has loaded yet, so paging only starts after the first page arrives.
        if (after == lastCursor || isFetching || messageList.size <= 0) return
        fetchPage(after)
    }

    private fun fetchPage(after: String) {
        // Set before the request and forgotten if it fails, so loadMore can retry that page.
        lastCursor = after
        isFetching = true
        addSubscription(fetch(after)
                .applyLoadingState()
                .subscribe(this::onMessagesData, this::onMessagesError)
        )
    }

    /**
     * The page request; subclasses list other folders.
     */
    protected open fun fetch(after: String): Single<MessageListing> = messageRepository.getInbox(after)

    private fun onMessagesData(listing: MessageListing) {
        // Cleared on both success and error so a finished request never blocks later loadMore
        // calls.
        isFetching = false
        addMessages(listing)
    }

    private fun onMessagesError(e: Throwable) {
        isFetching = false
        lastCursor = ""
        errorState.value = PhoenixApplication.getString(R.string.error_loading_inbox)
    }

    fun markAsRead(id: String, markRead: Boolean) {
        addSubscription(messageRepository.readMessage(id)
                .applyLoadingCompletable()
                .subscribe({
                    // markRead only decides whether the confirmation text is shown; local state is
                    // updated either way.
                    if (markRead) {
                        errorState.value = PhoenixApplication.getString(R.string.message_marked_read)
                    }
                    markMessagesRead(id)
                    NotificationHelper.cancelNotification()
                }, { errorState.value = PhoenixApplication.getString(R.string.error_loading_inbox) })
        )
    }

    fun deleteMessage(id: String) {
        addSubscription(messageRepository.deleteMessage(id)
                .applyLoadingCompletable()
                .subscribe({
                    errorState.value = PhoenixApplication.getString(R.string.message_deleted)
                    removeMessages(id)
                }, { errorState.value = PhoenixApplication.getString(R.string.error_deleting_message) })
        )
    }

    private fun removeMessages(s: String) {
        // Matches on name, while addMessages checks for duplicates by id.
        val messages = messageList.filter { it.name == s }
        messages.forEach { messageList.remove(it) }
        // messageList keeps insertion order; each publish is a new copy sorted newest first.
        mutableMessages.value = messageList.sortedByDescending { it.createdUtc }
    }

    private fun markMessagesRead(s: String) {
        val messages = messageList.filter { it.name == s }
        messages.forEach { it.isNew = false }
        mutableMessages.value = messageList.sortedByDescending { it.createdUtc }
    }

    // Adds only messages whose id is not yet in the list, then publishes the list newest first.
    private fun addMessages(listing: MessageListing) {
        listing.data?.children.orEmpty().forEach {
            if (!messageList.any { message -> message.id == it.data?.id }) {
                messageList.add(Message.MessageFactory(PhoenixApplication.instance).create(it.data))
            }
        }
        mutableMessages.value = messageList.sortedByDescending { it.createdUtc }
    }
}
