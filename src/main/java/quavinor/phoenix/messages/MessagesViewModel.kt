package quavinor.phoenix.messages

import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.phoenix.BaseViewModel

class MessagesViewModel(
        private val messageRepository: MessageRepository = MessageRepositoryHolder.getRepository()
): BaseViewModel() {

    fun markAllRead() {
        // Both handlers are empty, so success and failure look the same apart from the loading
        // state.
        addSubscription(messageRepository.readAllMessages()
                .applyLoadingCompletable()
                .subscribe({}, {})
        )
    }

}
