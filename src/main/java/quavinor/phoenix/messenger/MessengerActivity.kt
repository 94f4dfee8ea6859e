/*
 * Hosts a compose screen with destination, subject and body fields, prefilled from launch extras,
 * plus an optional read-only previous message shown above them. Sending goes through
 * MessengerViewModel, whose loading and success LiveData drive the loading view and close the
 * screen with RESULT_OK. Leaving with any typed text first asks for confirmation through a
 * SimpleDialog, whose accept callback ends with RESULT_CANCELED. newIntent is the expected entry
 * point, since it writes all three extras as non-null strings.
 */
package quavinor.phoenix.messenger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.BaseActivity
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ErrorClearingWatcher
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.dialogs.SimpleDialog
import kotlinx.android.synthetic.main.activity_messenger.*

class MessengerActivity : BaseActivity(), SimpleDialog.SimpleDialogListener {

    override val coordinatorLayout: CoordinatorLayout get() = messenger_coordinator

    // Obtained lazily from ViewModelProviders, so the same instance outlives configuration changes
    // and an in-flight send keeps reporting to the recreated activity.
    private val messengerViewModel by lazy { ViewModelProviders.of(this).get(MessengerViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messenger)

        setSupportActionBar(primary_toolbar)
        setActionBarTitle(PhoenixApplication.getString(R.string.messenger), true)

        // newIntent stores an empty string for a null destination, so the field simply starts
        // blank.
        setDestination(intent.getStringExtra(DESTINATION_KEY))

        setSubject(intent.getStringExtra(SUBJECT_KEY))

        val previousMessage = intent.getStringExtra(PREVIOUS_MESSAGE_KEY)
        // A null previous message reaches here as an empty string from newIntent, so both cases
        // hide the container.
        if (!previousMessage.isNullOrEmpty()) {
            showPreviousMessage(previousMessage!!)
        } else {
            hidePreviousMessage()
        }

        // Each watcher gets its own input layout so typing in one field affects only that field's
        // error, and the callback refreshes the options menu.
        destination_edit_text.addTextChangedListener(ErrorClearingWatcher(destination_input_layout) { invalidateOptionsMenu() })

        subject_edit_text.addTextChangedListener(ErrorClearingWatcher(subject_input_layout) { invalidateOptionsMenu() })

        body_edit_text.addTextChangedListener(ErrorClearingWatcher(body_input_layout) { invalidateOptionsMenu() })

        messengerViewModel.loading.observe(this, Observer<Boolean> { isLoading ->
            if (isLoading) {
                messenger_loading_view.showLoading()
            } else {
                messenger_loading_view.hideLoading()
            }
        })
        // Only a true value closes the screen; false or no value leaves the form open for another
        // try.
        messengerViewModel.success.observe(this, Observer<Boolean> { successful ->
            if (successful) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun setDestination(destination: String) {
        destination_edit_text.setText(destination)
    }

    private fun setSubject(subject: String) {
        subject_edit_text.setText(subject)
    }

    private fun showPreviousMessage(previousMessage: String) {
        previous_message_text.text = previousMessage
        ViewUtils.show(previous_message_container)
    }

    private fun hidePreviousMessage() {
        ViewUtils.hide(previous_message_container)
    }

    // With the form incomplete, every empty field is flagged independently, so e.g. a blank
    // subject and body both show errors and shake at once.
    private fun sendMessage() {
        if (isComplete()) {
            messengerViewModel.sendMessage(destination_edit_text.text.toString(),
                    subject_edit_text.text.toString(),
                    body_edit_text.text.toString())
        } else {
            if (destination_edit_text.text.isNullOrEmpty()) {
                destination_input_layout.error = getString(R.string.enter_username_error)
                ViewUtils.shakeError(destination_input_layout)
            }
            if (subject_edit_text.text.isNullOrEmpty()) {
                subject_input_layout.error = getString(R.string.enter_subject_error)
                ViewUtils.shakeError(subject_input_layout)
            }
            if (body_edit_text.text.isNullOrEmpty()) {
                body_input_layout.error = getString(R.string.enter_message_error)
                ViewUtils.shakeError(body_input_layout)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messenger_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            exitScreen()
        }

        // Both branches still fall through to the superclass handler.
        if (item.itemId == R.id.action_send) {
            sendMessage()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        exitScreen()
    }

    // Example: only a subject typed means hasUnsavedContent is true, so the discard dialog is
    // shown instead of finishing.
    private fun exitScreen() {
        if (hasUnsavedContent()) {
            SimpleDialog.SimpleDialogFactory().newInstance(
                    PhoenixApplication.getString(R.string.discard_question),
                    PhoenixApplication.getString(R.string.discard_info),
                    PhoenixApplication.getString(R.string.discard),
                    PhoenixApplication.getString(R.string.keep),
                    this
            ).show(supportFragmentManager, "DIALOG_TAG")
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    // Called when the user confirms discarding; this is the only dialog callback handled here.
    override fun onAccept() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    // True as soon as any one of the three fields holds text.
    private fun hasUnsavedContent(): Boolean {
        return !(destination_edit_text.text.isNullOrEmpty()
                && subject_edit_text.text.isNullOrEmpty()
                && body_edit_text.text.isNullOrEmpty())
    }

    // Requires all three fields to be non-empty, the stricter counterpart of hasUnsavedContent.
    private fun isComplete(): Boolean {
        return !destination_edit_text.text.isNullOrEmpty()
                && !subject_edit_text.text.isNullOrEmpty()
                && !body_edit_text.text.isNullOrEmpty()
    }

    companion object {

        private const val DESTINATION_KEY = "DESTINATION_KEY"
        private const val PREVIOUS_MESSAGE_KEY = "PREVIOUS_MESSAGE_KEY"
        private const val SUBJECT_KEY = "SUBJECT_KEY"

        /**
         * Null arguments become empty strings, so the activity always reads non-null extras.
         */
        fun newIntent(activity: Activity, destination: String?, subject: String?, previousMessage: String?): Intent {
            val intent = Intent(activity, MessengerActivity::class.java)
            intent.putExtra(DESTINATION_KEY, destination ?: "")
            intent.putExtra(SUBJECT_KEY, subject ?: "")
            intent.putExtra(PREVIOUS_MESSAGE_KEY, previousMessage ?: "")
            return intent
        }
    }
}
