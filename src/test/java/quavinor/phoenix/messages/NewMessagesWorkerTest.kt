/*
 * Robolectric tests call NewMessagesWorker.doWork directly, without WorkManager scheduling, and
 * read what it posts through Robolectric's shadow of NotificationManager. doWork builds
 * WorkerParameters by reflection, filling each constructor parameter by its type, so the test does
 * not depend on that constructor's exact parameter list. A message is sent to the logged-in
 * account first, so the worker has unread mail to report. The test then follows the notification's
 * content intent into MainActivity and marks everything read to see the notification cancelled.
 */
package quavinor.phoenix.messages

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.waitFor
import java.util.UUID
import java.util.concurrent.Executor

/** The periodic worker's new-message notification. */
@RunWith(RobolectricTestRunner::class)
class NewMessagesWorkerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The shadow exposes the posted notifications and their count.
     */
    private val notifications get() = shadowOf(manager)

    @Before
    fun setUp() = StandIn.logIn("alice")

    @After
    fun tearDown() = StandIn.logOut()

    /** The worker as WorkManager builds it; doWork reads none of its parameters. */
    private fun doWork(): ListenableWorker.Result {
        // single fails if WorkerParameters has more than one public constructor, since the
        // argument list below is built for just one.
        val ctor = WorkerParameters::class.java.constructors.single()
        // Each parameter gets a plain value by type: a fresh id, empty input, no tags, empty
        // runtime extras, zero and an inline executor; any other type gets null.
        val args = ctor.parameterTypes.map {
            when (it) {
                UUID::class.java -> UUID.randomUUID()
                Data::class.java -> Data.EMPTY
                Collection::class.java -> emptyList<String>()
                WorkerParameters.RuntimeExtras::class.java -> WorkerParameters.RuntimeExtras()
                Int::class.javaPrimitiveType -> 0
                Executor::class.java -> Executor { r -> r.run() }
                else -> null
            }
        }
        // The worker is built directly and doWork runs on this thread, so its result is returned
        // synchronously.
        return NewMessagesWorker(app, ctor.newInstance(*args.toTypedArray()) as WorkerParameters).doWork()
    }

    private fun newMessage() {
        var sent = false
        MessageRepositoryHolder.repository.sendMessage("alice", "Worker note", "note text").subscribe { sent = true }
        waitFor { sent }
    }

    @Test
    fun newUnreadMessagePostsOneNotificationThatOpensMessagesAndIsCancelledWhenRead() {
        newMessage()
        // Result.success() instances compare equal, so this checks that the worker reported
        // success.
        assertEquals(ListenableWorker.Result.success(), doWork())
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.new_messages_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))

        // The same unread messages are not notified again; a newer one is.
        manager.cancelAll()
        doWork()
        assertEquals(0, notifications.size())
        // After a newer message arrives, the worker posts again.
        newMessage()
        doWork()
        assertEquals(1, notifications.size())

        // savedIntent is the Intent inside the notification's PendingIntent; starting MainActivity
        // with it lands on the messages screen.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val main = HomeScreen.start(tap, feed = false)
        val screen = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(screen is MessagesFragment)

        // Read-all on the messages screen cancels the worker's notification.
        screen!!.requireView().findViewById<View>(R.id.messages_read_all).performClick()
        waitFor { notifications.size() == 0 }
    }
}
