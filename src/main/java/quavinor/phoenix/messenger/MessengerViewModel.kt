/*
 * Sends a message through a MessageRepository and reports the outcome to the screen as LiveData.
 * The repository defaults to the one from MessageRepositoryHolder but can be passed in instead.
 * Success sets success to true, and a failure posts a fixed error string to errorState.
 */
package quavinor.phoenix.messenger

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.PhoenixApplication

class MessengerViewModel(private val messageRepository: MessageRepository = MessageRepositoryHolder.repository) : BaseViewModel() {

    val success: LiveData<Boolean>
        get() = mutableSuccess
    private val mutableSuccess = MutableLiveData<Boolean>()

    fun sendMessage(to: String, subject: String, text: String) {
        // The subscription is registered with the base class, and applyLoadingCompletable wraps
        // the completable before it is subscribed.
        addSubscription(messageRepository.sendMessage(to, subject, text).applyLoadingCompletable()
                .subscribe(this::onMessageData, this::onMessageError))
    }

    private fun onMessageData() {
        mutableSuccess.value = true
    }

    private fun onMessageError(throwable: Throwable) {
        // The error text is always the same generic string, whatever the throwable was.
        errorState.setValue(PhoenixApplication.getString(R.string.error_sending_message))
    }
}
