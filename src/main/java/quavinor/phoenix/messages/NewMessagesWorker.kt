package quavinor.phoenix.messages

import android.content.Context
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.MessageRepository
import quavinor.phoenix.api.repository.UnreadMessageIds
import quavinor.phoenix.phoenix.NotificationHelper
import quavinor.phoenix.util.Prefs
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Posts one notification when unread messages appear whose ids have not been notified before.
 */
class NewMessagesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    // Results are not moved to the main thread, so the worker thread can wait for them.
    private val messageRepository = MessageRepository(mainThread = Schedulers.immediate())

    override fun doWork(): Result {
        return try {
            val unreadIds = messageRepository.getUnread("").toBlocking().value()
                    .data?.children.orEmpty().mapNotNull { it.data?.id }
            val notified = Gson().fromJson(Prefs.getString("UNREAD_MESSAGE_IDS_KEY", "{\"ids\":[]}"),
                    UnreadMessageIds::class.java)
            if (unreadIds.any { it !in notified.ids }) {
                NotificationHelper.showNotification(applicationContext,
                        R.string.new_messages_notification_title, R.string.new_messages_notification_text)
            }
            // Only ids still unread are kept, so the record does not grow.
            Prefs.putString("UNREAD_MESSAGE_IDS_KEY", Gson().toJson(UnreadMessageIds(unreadIds)))
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {
        val factory: PeriodicWorkRequest
            get() = PeriodicWorkRequest.Builder(NewMessagesWorker::class.java, 15, TimeUnit.MINUTES).build()
    }
}
