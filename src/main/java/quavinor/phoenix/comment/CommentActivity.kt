/*
 * Lets the user write a reply to a parent item, and shows the comment being answered above the
 * input when one is passed. The caller builds the Intent with newIntent(), and onCreate wires the
 * text field, the previous-comment panel and two LiveData observers on CommentViewModel. Sending
 * goes from submitComment() to the view model, and its success value ends the screen with
 * RESULT_OK. Back, the home arrow and the discard dialog end it with RESULT_CANCELED, and they ask
 * for confirmation first when the field holds text.
 */
package quavinor.phoenix.comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.BaseActivity
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ErrorClearingWatcher
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.MaxHeightScrollView
import quavinor.phoenix.views.dialogs.SimpleDialog

class CommentActivity : BaseActivity(), SimpleDialog.SimpleDialogListener {

    /**
     * Created on first use. ViewModelProviders returns the same instance across configuration
     * changes, so the loading and success state outlive a rotation.
     */
    private val commentViewModel: CommentViewModel by lazy {
        ViewModelProviders.of(this).get(CommentViewModel::class.java)
    }

    /**
     * Builds the Intent this screen reads; the parent extra is private and must come through
     * newIntent().
     */
    companion object IntentFactory {
        private const val PARENT_KEY = "PARENT_KEY"
        const val PREVIOUS_COMMENT_KEY = "PREVIOUS_COMMENT_KEY"

        fun newIntent(activity: Activity, parent: String, previousComment: String) = Intent(activity, CommentActivity::class.java).apply {
            putExtra(PARENT_KEY, parent)
            putExtra(PREVIOUS_COMMENT_KEY, previousComment)
        }

    }

    /**
     * Looked up on each access rather than cached, so it works only after setContentView() in
     * onCreate.
     */
    override val coordinatorLayout: CoordinatorLayout get() {
        return findViewById(R.id.comment_coordinator)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        setSupportActionBar(findViewById<Toolbar>(R.id.primary_toolbar))
        setActionBarTitle(PhoenixApplication.getString(R.string.comment_reply), true)

        // Each text change goes through ErrorClearingWatcher with the input layout and a callback
        // that calls invalidateOptionsMenu(), which makes Android rebuild the menu through
        // onCreateOptionsMenu().
        findViewById<TextInputEditText>(R.id.comment_edit_text).addTextChangedListener(
                ErrorClearingWatcher(findViewById<TextInputLayout>(R.id.comment_input_layout), { invalidateOptionsMenu() }))

        val previousComment = intent.getStringExtra(PREVIOUS_COMMENT_KEY)
        // A null extra and an empty one both hide the panel.
        if(previousComment.isNullOrEmpty()) {
            hidePreviousComment()
        } else {
            showPreviousComment(previousComment)
        }

        commentViewModel.loading.observe(this, Observer { isLoading ->
            if(isLoading!!)
                 findViewById<LoadingView>(R.id.comment_loading_view).showLoading()
            else
                 findViewById<LoadingView>(R.id.comment_loading_view).hideLoading()
        })

        // Only a true value finishes the screen, and RESULT_OK tells the caller the reply was
        // posted.
        commentViewModel.success.observe(this, Observer { isSuccessful ->
            if(isSuccessful!!) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

    }

    // Hides the container when there is no previous comment to show.
    private fun hidePreviousComment() {
        ViewUtils.hide(findViewById<MaxHeightScrollView>(R.id.previous_comment_container))
    }

    private fun showPreviousComment(comment: String) {
        findViewById<TextView>(R.id.previous_comment_text).text = comment
        ViewUtils.show(findViewById<MaxHeightScrollView>(R.id.previous_comment_container))
    }

    override fun onBackPressed() {
        confirmDiscard()
    }

    /**
     * Called through SimpleDialogListener from the dialog opened by confirmDiscard(); it drops the
     * draft and reports RESULT_CANCELED.
     */
    override fun onAccept() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.messenger_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The home arrow takes the same path as back, and the item still falls through to
            // super afterwards.
            android.R.id.home -> confirmDiscard()
        }

        when(item.itemId) {
            R.id.action_send -> submitComment()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With text present, the parent from the Intent and the field's text go to the view model.
     * Otherwise the input layout shows an error and shakes, and nothing is sent.
     */
    private fun submitComment() {
        if(hasComment()) {
            commentViewModel.sendComment(getParentName(), findViewById<TextInputEditText>(R.id.comment_edit_text).text.toString())
        } else if(findViewById<TextInputEditText>(R.id.comment_edit_text).text.isNullOrEmpty()) {
            findViewById<TextInputLayout>(R.id.comment_input_layout).let {
                it.error = getString(R.string.enter_comment_error)
                ViewUtils.shakeError(it)
            }
        }
    }

    /**
     * Text in the field opens a confirmation dialog with this Activity as its listener, while an
     * empty field finishes at once with RESULT_CANCELED.
     */
    private fun confirmDiscard() {
        if(hasComment()) {
            val dialog = SimpleDialog.SimpleDialogFactory().newInstance(
                    PhoenixApplication.getString(R.string.discard_question),
                    PhoenixApplication.getString(R.string.discard_info),
                    PhoenixApplication.getString(R.string.discard),
                    PhoenixApplication.getString(R.string.keep),
                    this
            )

            dialog.show(supportFragmentManager, "DIALOG_TAG")
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Shared by submitComment() and confirmDiscard(). Any non-empty text counts, including
     * whitespace only, because nothing is trimmed.
     */
    private fun hasComment(): Boolean {
        return !findViewById<TextInputEditText>(R.id.comment_edit_text).text.isNullOrEmpty()
    }

    /**
     * Only Intents from newIntent() carry this extra; the non-null return type means a missing
     * one throws here.
     */
    private fun getParentName(): String {
        return intent.getStringExtra(PARENT_KEY)
    }
}
