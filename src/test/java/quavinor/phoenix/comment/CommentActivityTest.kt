/*
 * Exercises CommentActivity with a logged-in alice: sending a comment, the empty-text error, and
 * the discard prompt on back. One test goes from the feed through post details to the comment
 * intent, replays that intent into a new CommentActivity, then feeds its result back to
 * MainActivity to show the posted snackbar. The others open the activity directly with a parent id
 * and no previous comment.
 */
package quavinor.phoenix.comment

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.comments.PostDetailsFragment
import quavinor.phoenix.waitFor
import java.net.URLDecoder

/** Replying or commenting in CommentActivity. */
@RunWith(RobolectricTestRunner::class)
class CommentActivityTest {

    /**
     * Each test starts logged in and logs out afterwards, so the session does not leak into the
     * next test.
     */
    @Before
    fun setUp() = StandIn.logIn("alice")

    @After
    fun tearDown() = StandIn.logOut()

    /**
     * A plain Activity is built only as the context for newIntent.
     */
    private fun open(parent: String, previous: String): CommentActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        return Robolectric.buildActivity(CommentActivity::class.java,
                CommentActivity.newIntent(caller, parent, previous)).setup().get()
    }

    private fun CommentActivity.input() = findViewById<EditText>(R.id.comment_edit_text)
    private fun CommentActivity.dialog() = supportFragmentManager.findFragmentByTag("DIALOG_TAG") as DialogFragment?

    @Test
    fun commentFromPostDetailsIsSentAndPostedMessageShown() {
        val main = HomeScreen.start()
        // Tapping a row's thumbnail opens post details for that post.
        HomeScreen.row(main, "Question: RecyclerView paging?").findViewById<View>(R.id.post_thumbnail).performClick()
        waitFor { HomeScreen.fragment(main) is PostDetailsFragment }
        HomeScreen.fragment(main)!!.requireView().findViewById<View>(R.id.post_details_comment).performClick()
        // Robolectric records started activities rather than launching them, so the intent is
        // taken here and used to build the activity by hand.
        val request = shadowOf(main).nextStartedActivity

        val activity = Robolectric.buildActivity(CommentActivity::class.java, request).setup().get()
        // A previous comment was passed, so its container is shown and its text is copied from the
        // intent extra.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previous_comment_container).visibility)
        assertEquals(request.getStringExtra(CommentActivity.PREVIOUS_COMMENT_KEY),
                activity.findViewById<TextView>(R.id.previous_comment_text).text.toString())
        activity.input().setText("Use a scroll listener")
        val mark = StandIn.mark()
        shadowOf(activity).clickMenuItem(R.id.action_send)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // URL-decoding turns encoded spaces back into plain text; exactly one request shows that
        // the send was not repeated.
        assertEquals(listOf("POST /api/comment?thing_id=t3_p9&text=Use a scroll listener"),
                StandIn.requestsSince(mark).map { URLDecoder.decode(it, "UTF-8") })

        // Handing RESULT_OK back to MainActivity is what leads it to show the posted snackbar.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(HomeScreen.snackbarShown(main.window.decorView, main.getString(R.string.comment_posted)))
    }

    @Test
    fun emptyTextShowsErrorShakesAndSendsNothing() {
        val activity = open("t3_p9", "")
        // An empty previous comment hides the whole container.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.previous_comment_container).visibility)
        val mark = StandIn.mark()
        shadowOf(activity).clickMenuItem(R.id.action_send)

        val layout = activity.findViewById<TextInputLayout>(R.id.comment_input_layout)
        assertEquals(activity.getString(R.string.enter_comment_error), layout.error)
        // An animation set on the error view is the shake.
        assertNotNull(layout.findViewById<View>(R.id.textinput_error).animation)
        activity.input().setText("x")
        // Editing the text clears the error without a new send.
        assertNull(layout.error)
        // No request reached the server and the activity stays open.
        assertTrue(StandIn.requestsSince(mark).isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithTextAsksDiscardOrKeepAndWithoutTextCloses() {
        val activity = open("t3_p9", "")
        activity.input().setText("draft")
        activity.onBackPressed()
        // The dialog is committed asynchronously, so the looper must run before it can be found by
        // tag.
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing cancel closes the prompt and keeps both the activity and the draft.
        activity.dialog()!!.requireView().findViewById<View>(R.id.cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("draft", activity.input().text.toString())

        // The up button leads to the same prompt; accepting it discards the draft and finishes
        // with RESULT_CANCELED.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        activity.dialog()!!.requireView().findViewById<View>(R.id.accept).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        val empty = open("t3_p9", "")
        // With no text, back finishes at once without showing a prompt.
        empty.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(empty.dialog())
        assertTrue(empty.isFinishing)
    }
}
