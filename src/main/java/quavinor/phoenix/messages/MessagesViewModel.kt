package quavinor.phoenix.messages

import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.NotificationHelper

class MessagesViewModel(
        private val messageRepository: MessageRepository = MessageRepositoryHolder.repository
): BaseViewModel() {

    fun markAllRead() {
        // Success only cancels the new-message notification, so failure looks the same apart
        // from the loading state.
        addSubscription(messageRepository.readAllMessages()
                .applyLoadingCompletable()
                .subscribe({ NotificationHelper.cancelNotification() }, {})
        )
    }

}
