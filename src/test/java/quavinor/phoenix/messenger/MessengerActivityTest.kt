/*
 * Robolectric tests start MessengerActivity with the intent from MessengerActivity.newIntent,
 * launched from a plain Activity, after StandIn opens a session. They fill the EditText fields,
 * choose the send menu item through the activity's shadow, then check the result code, the
 * requests recorded after StandIn.mark and each TextInputLayout's error. Sending does not finish
 * within the click, so tests wait on isFinishing or on the view model's errorMessage. The last
 * test checks that leaving with typed text goes through a discard-or-keep dialog under DIALOG_TAG,
 * while an empty form closes at once.
 */
package quavinor.phoenix.messenger

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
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
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.waitFor
import java.net.URLDecoder

/** Composing a message in MessengerActivity. */
@RunWith(RobolectricTestRunner::class)
class MessengerActivityTest {

    @Before
    fun setUp() = StandIn.logIn("alice")

    @After
    fun tearDown() = StandIn.logOut()

    /** Opened with the intent the inbox's reply action builds. */
    private fun open(to: String?, subject: String?, previous: String?): MessengerActivity {
        // newIntent needs a context, so a blank activity is set up first to supply one.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        return Robolectric.buildActivity(MessengerActivity::class.java,
                MessengerActivity.newIntent(caller, to, subject, previous)).setup().get()
    }

    private fun MessengerActivity.text(id: Int) = findViewById<EditText>(id)
    private fun MessengerActivity.layout(id: Int) = findViewById<TextInputLayout>(id)
    /**
     * Null when no dialog is showing, which the back test checks after cancel and for an empty
     * form.
     */
    private fun MessengerActivity.dialog() = supportFragmentManager.findFragmentByTag("DIALOG_TAG") as DialogFragment?

    @Test
    fun replySendsMessageAndFinishesOk() {
        // All three extras are given, so the fields are filled and the previous-message box shows.
        val activity = open("bob", "re: Hello", "Hi alice, how are you?")
        assertEquals("bob", activity.text(R.id.destination_edit_text).text.toString())
        assertEquals("re: Hello", activity.text(R.id.subject_edit_text).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previous_message_container).visibility)
        assertEquals("Hi alice, how are you?", activity.findViewById<TextView>(R.id.previous_message_text).text.toString())

        activity.text(R.id.body_edit_text).setText("Fine, and you?")
        val mark = StandIn.mark()
        val log = StandIn.networkLog()
        // clickMenuItem sends the send action as if it were chosen from the options menu.
        shadowOf(activity).clickMenuItem(R.id.action_send)
        // The screen finishes only after the send succeeds, so waiting on isFinishing waits for
        // the request.
        waitFor { activity.isFinishing }
        assertFalse(log.any { it.contains("Bearer") || it.contains("Fine") }) // neither the token nor the message

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The decoded request shows destination, subject and body exactly as given, and it is the
        // only request made after mark.
        assertEquals(listOf("POST /api/compose?to=bob&subject=re: Hello&text=Fine, and you?"),
                StandIn.requestsSince(mark).map { URLDecoder.decode(it, "UTF-8") })
    }

    @Test
    fun eachEmptyFieldShowsItsErrorAndShakesAndNothingIsSentUntilComplete() {
        val activity = open(null, null, null)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.previous_message_container).visibility)
        val mark = StandIn.mark()
        // Sending with every field empty flags all three fields at once, not only the first.
        shadowOf(activity).clickMenuItem(R.id.action_send)

        val fields = mapOf(R.id.destination_input_layout to R.string.enter_username_error,
                R.id.subject_input_layout to R.string.enter_subject_error,
                R.id.body_input_layout to R.string.enter_message_error)
        for ((id, error) in fields) {
            val layout = activity.layout(id)
            assertEquals(activity.getString(error), layout.error)
            // textinput_error is the error text view inside TextInputLayout; a non-null animation
            // on it is the shake.
            assertNotNull(layout.findViewById<View>(R.id.textinput_error).animation)
        }

        // Typing clears that field's error; a field emptied again is flagged again on send.
        activity.text(R.id.destination_edit_text).setText("bob")
        activity.text(R.id.subject_edit_text).setText("x")
        // Setting the subject and then clearing it still counts as typing, so its error stays
        // cleared until the next send.
        activity.text(R.id.subject_edit_text).setText("")
        assertNull(activity.layout(R.id.destination_input_layout).error)
        assertNull(activity.layout(R.id.subject_input_layout).error)
        shadowOf(activity).clickMenuItem(R.id.action_send)
        assertNull(activity.layout(R.id.destination_input_layout).error)
        assertEquals(activity.getString(R.string.enter_subject_error), activity.layout(R.id.subject_input_layout).error)
        // No request after mark means validation stops the send before any network call.
        assertTrue(StandIn.requestsSince(mark).isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rejectedSendKeepsScreenOpen() {
        // The send fails for this destination; the failure reaches the view model's errorMessage
        // while the screen stays open, after exactly one compose attempt.
        val activity = open("nobody_here", "Hi", null)
        activity.text(R.id.body_edit_text).setText("Anyone?")
        val mark = StandIn.mark()
        shadowOf(activity).clickMenuItem(R.id.action_send)
        // ViewModelProviders.of(activity) returns the activity's existing MessengerViewModel, the
        // one the send used.
        val model = ViewModelProviders.of(activity).get(MessengerViewModel::class.java)
        waitFor { model.errorMessage.value == activity.getString(R.string.error_sending_message) }
        assertFalse(activity.isFinishing)
        assertEquals(1, StandIn.requestsSince(mark).count { it.startsWith("POST /api/compose") })
    }

    @Test
    fun backOrUpWithTextAsksDiscardOrKeep() {
        // Only a destination is filled, and that is enough text for leaving to ask first.
        val activity = open("bob", null, null)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel dismisses the dialog and keeps the screen open.
        activity.dialog()!!.requireView().findViewById<View>(R.id.cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.dialog())
        assertFalse(activity.isFinishing)

        // android.R.id.home is the up button; it goes through the same dialog as back.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        // Accept discards the text and finishes with RESULT_CANCELED, so the caller sees that no
        // message was sent.
        activity.dialog()!!.requireView().findViewById<View>(R.id.accept).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        // With nothing typed, back finishes at once without a dialog.
        val empty = open(null, null, null)
        empty.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(empty.dialog())
        assertTrue(empty.isFinishing)
    }
}
