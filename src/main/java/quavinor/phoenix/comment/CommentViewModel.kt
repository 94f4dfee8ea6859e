/*
 * Posts a reply through MessageRepository and exposes the outcome: success sets `success` to true,
 * and failure puts a fixed message into the inherited errorState.
 */
package quavinor.phoenix.comment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.PhoenixApplication

class CommentViewModel(private val messageRepository: MessageRepository = MessageRepositoryHolder.repository) : BaseViewModel() {

    /**
     * Only ever set to true, and CommentActivity finishes when it sees that value.
     */
    private val mutableSuccess = MutableLiveData<Boolean>()
    val success: LiveData<Boolean> get() = mutableSuccess

    fun sendComment(parent: String, text: String) {
        val subscription = messageRepository.sendComment(parent, text)
            .applyLoadingCompletable()
            .subscribe({ onSendCommentData() }, { onSendCommentError(it) })

        addSubscription(subscription)
    }

    private fun onSendCommentData() {
        mutableSuccess.value = true
    }

    /**
     * The Throwable is not shown, so every failure yields the same message.
     */
    private fun onSendCommentError(error: Throwable) {
        errorState.value = PhoenixApplication.getString(R.string.error_posting_comment)
    }
}
