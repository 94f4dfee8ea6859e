/*
 * Robolectric tests log in with StandIn, open the messages screen through MainActivity's side
 * navigation and read the Inbox, Unread and Sent lists through HomeScreen.tabList. Rows are found
 * by subject among the RecyclerView's attached children, so a row must be laid out before it can
 * be found; this is why relayout follows data changes. newMessage sends one message with a random
 * subject, so each run can find its own row. Request strings returned by StandIn.requestsSince
 * after StandIn.mark show which API calls a click made. The last test checks the placeholder that
 * Message's factory builds from null.
 */
package quavinor.phoenix.messages

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.api.repository.MessageRepositoryHolder
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.messenger.MessengerActivity
import quavinor.phoenix.views.TabSelector
import quavinor.phoenix.waitFor
import java.util.UUID

/** The messages screen, its tabs, message actions and FAB menu. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    /**
     * Both fields are set by openMessages, which each test must call before using the screen.
     */
    private lateinit var main: MainActivity
    private lateinit var messages: MessagesFragment

    /** Sends alice a new message (she writes to herself) and returns its subject. */
    private fun newMessage(): String {
        // Eight characters of a random UUID keep subjects distinct between calls, so a lookup by
        // subject matches only the message just sent.
        val subject = "Note " + UUID.randomUUID().toString().take(8)
        var sent = false
        // The callback sets the flag that waitFor checks, so the method returns only after the
        // send has completed.
        MessageRepositoryHolder.repository.sendMessage("alice", subject, "note text").subscribe { sent = true }
        waitFor { sent }
        return subject
    }

    /**
     * Every test needs a session, because the messages nav item is disabled without one.
     */
    @Before
    fun setUp() = StandIn.logIn("alice")

    @After
    fun tearDown() = StandIn.logOut()

    /**
     * Clicks the messages item's inner container, then takes the fragment in
     * main_fragment_container; the cast fails if navigation did not switch to messages.
     */
    private fun openMessages() {
        main = HomeScreen.start(feed = false)
        main.findViewById<View>(R.id.main_nav_messages).findViewById<View>(R.id.side_nav_item_container).performClick()
        messages = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MessagesFragment
    }

    private fun list(type: Class<*>) = HomeScreen.tabList(main, messages, type)

    private fun relayout(rv: RecyclerView) = HomeScreen.relayout(rv)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only children currently attached to the RecyclerView are listed, so a row that is scrolled
     * away or not yet laid out is not found.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    /**
     * first throws when no attached row has that subject, so a missing row fails the test at the
     * lookup.
     */
    private fun RecyclerView.row(subject: String) = rows().first { it.text(R.id.message_subject) == subject }

    /**
     * Clicking the row's click interceptor opens an action dialog; idling the looper lets the
     * dialog commit under DIALOG_TAG before its view is read.
     */
    private fun actionsOn(rv: RecyclerView, subject: String): View {
        rv.row(subject).findViewById<View>(R.id.message_click_interceptor).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (main.supportFragmentManager.findFragmentByTag("DIALOG_TAG") as DialogFragment).requireView()
    }

    @Test
    fun tabsListInboxUnreadAndSentWithPagingRefreshAndFabMenu() {
        // The message is sent before the screen opens, so the first load already includes it.
        val note = newMessage()
        openMessages()
        val tabs = messages.requireView().findViewById<TabSelector>(R.id.messages_tab_layout)
        // The click indices used below rely on this tab order.
        assertEquals(listOf("Inbox", "Unread", "Sent"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })

        val inbox = list(InboxFragment::class.java)
        assertEquals("bob", inbox.row("Hello").text(R.id.message_from))
        // A freshly sent note is unread, so its unread marker shows.
        assertEquals(View.VISIBLE, inbox.row(note).findViewById<View>(R.id.message_unread).visibility)
        // The whole first page is in view, so the next one loads.
        waitFor { inbox.adapter!!.itemCount > 25 }
        // requestsSince(0) covers every recorded request; a GET carrying after=t4_ shows that a
        // follow-up page was requested with a cursor.
        assertTrue(StandIn.requestsSince(0).any { it.startsWith("GET /message/inbox/.json?after=t4_") })

        // Pull to refresh shows a message that arrived since.
        val later = newMessage()
        // single finds the one InboxFragment among the child fragments and throws if there is none
        // or more than one.
        val refresh = messages.childFragmentManager.fragments.single { it.javaClass == InboxFragment::class.java }
                .requireView().findViewById<SwipeRefreshLayout>(R.id.simple_refresh_swipe_refresh)
        // The pull gesture ends in the layout's listener once its spinner animation has run; call it.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // relayout runs on every check so a row added by the refresh is bound and attached before
        // rows() searches.
        waitFor { relayout(inbox); inbox.rows().any { it.text(R.id.message_subject) == later } }

        tabs.getChildAt(1).performClick()
        val unread = list(UnreadMessagesFragment::class.java)
        assertTrue(unread.rows().any { it.text(R.id.message_subject) == note })
        // Every row in Unread must show the unread marker.
        assertTrue(unread.rows().all { it.findViewById<View>(R.id.message_unread).visibility == View.VISIBLE })

        tabs.getChildAt(2).performClick()
        val sent = list(SentMessagesFragment::class.java)
        assertEquals("bob", sent.row("re: Hello").text(R.id.message_from)) // the destination

        // The new-message button starts MessengerActivity with an empty destination, not a missing
        // one.
        messages.requireView().findViewById<View>(R.id.messages_new).performClick()
        val compose = shadowOf(main).nextStartedActivity
        assertEquals(MessengerActivity::class.java.name, compose.component!!.className)
        assertEquals("", compose.getStringExtra("DESTINATION_KEY"))

        // mark limits the check to requests made after this point, so earlier loads and paging do
        // not count.
        val mark = StandIn.mark()
        messages.requireView().findViewById<View>(R.id.messages_read_all).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/read_all_messages") }
    }

    @Test
    fun messageActionsMarkReadDeleteAndReply() {
        val note = newMessage()
        openMessages()
        val inbox = list(InboxFragment::class.java)

        var mark = StandIn.mark()
        // Marking read posts read_message, shows a snackbar and, after relayout, hides the row's
        // unread marker.
        actionsOn(inbox, note).findViewById<View>(R.id.mark_read).performClick()
        waitFor { StandIn.requestsSince(mark).any { it.startsWith("POST /api/read_message?id=t4_") } }
        assertTrue(HomeScreen.snackbarShown(main.window.decorView, main.getString(R.string.message_marked_read)))
        relayout(inbox)
        assertEquals(View.GONE, inbox.row(note).findViewById<View>(R.id.message_unread).visibility)

        mark = StandIn.mark()
        // Deleting an older inbox message posts del_msg with its id, and the row then leaves the
        // list.
        actionsOn(inbox, "Old news").findViewById<View>(R.id.delete).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/del_msg?id=t4_m3") }
        waitFor { relayout(inbox); inbox.rows().none { it.text(R.id.message_subject) == "Old news" } }

        // Replying to a private message starts MessengerActivity with the sender as destination, a
        // re: subject and the earlier body as PREVIOUS_MESSAGE_KEY.
        actionsOn(inbox, "Hello").findViewById<View>(R.id.reply).performClick()
        val reply = shadowOf(main).nextStartedActivity
        assertEquals(MessengerActivity::class.java.name, reply.component!!.className)
        assertEquals("bob", reply.getStringExtra("DESTINATION_KEY"))
        assertEquals("re: Hello", reply.getStringExtra("SUBJECT_KEY"))
        assertEquals("Hi alice, how are you?", reply.getStringExtra("PREVIOUS_MESSAGE_KEY"))

        // A comment reply is answered in its thread: no private reply.
        actionsOn(inbox, "comment reply").findViewById<View>(R.id.reply).performClick()
        // nextStartedActivity removes each intent it returns, so the earlier reply is already gone
        // and null means the comment reply started nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** A listing child without data becomes the placeholder message that Message's factory promises. */
    @Test
    fun missingMessageDataBecomesAPlaceholder() {
        // create(null) is the missing-data case: body and time text fall back to "error" and the
        // timestamp to 0.
        val message = Message.MessageFactory(RuntimeEnvironment.getApplication()).create(null)
        assertEquals(listOf("error", "error", 0L), listOf(message.body, message.timeAgo, message.createdUtc))
    }
}
