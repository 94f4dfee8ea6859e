/*
 * Gives activities a common base: on creation each one picks a dark or light theme from a stored
 * boolean preference. It also offers helpers that set up the support action bar, show snackbars in
 * the coordinator layout the subclass supplies, and start other screens with the same slide
 * transition. Subclasses must have coordinatorLayout ready before either showSnackbar overload is
 * called, since both read it.
 */
package quavinor.phoenix.phoenix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.util.ApiUrls
import quavinor.phoenix.comment.CommentActivity
import quavinor.phoenix.commenttree.CommentTreeActivity
import quavinor.phoenix.messenger.MessengerActivity
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.views.SnackbarHelper
import java.util.UUID

abstract class BaseActivity : AppCompatActivity() {

    abstract val coordinatorLayout: CoordinatorLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The preference is read only when an activity is created, so a theme change shows in
        // screens started or recreated afterwards, not in ones already on screen.
        if (Prefs.getBoolean("SETTINGS_DARK_THEME_KEY", false)) {
            setTheme(R.style.DarkAppTheme)
        } else {
            setTheme(R.style.LightAppTheme)
        }
    }

    /**
     * Puts the action bar in title mode and hides any custom view set by setupActionBar; the two
     * methods flip the same display flags the opposite way. Nothing happens if the activity has no
     * support action bar.
     */
    fun setActionBarTitle(title: String, upButton: Boolean) {
        supportActionBar?.apply {
            setTitle(title)
            setDisplayShowTitleEnabled(true)
            setDisplayShowCustomEnabled(false)
            setDisplayHomeAsUpEnabled(upButton)
        }
    }

    fun setupActionBar(view: View) {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setCustomView(view)
        }
    }

    fun showSnackbar(@StringRes messageRes: Int) {
        SnackbarHelper.showSnackbar(coordinatorLayout, PhoenixApplication.getString(messageRes))
    }

    fun showSnackbar(message: String) {
        SnackbarHelper.showSnackbar(coordinatorLayout, message)
    }

    fun launchRedditLogin() {
        // Each call puts a fresh random state value into the authorize URL; under OAuth the
        // redirect sends this value back along with the code.
        val state = UUID.randomUUID().toString()
        val weburl = String.format(
                ApiUrls.www + "api/v1/authorize.compact?client_id=%s&response_type=code&state=%s&redirect_uri=%s&duration=permanent&scope=identity,vote,submit,edit,flair,history,mysubreddits,privatemessages,read,report,save,submit,subscribe,vote",
                "YOUR_REDDIT_CLIENT_ID",
                state,
                "phoenix://oauth/code_return")
        // The login page opens in whichever app handles ACTION_VIEW for the URL. This activity
        // then finishes, so it is not left on the back stack behind that page.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(weburl)))
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        finish()
    }

    fun openCommentTree(model: Submission) {
        startActivity(CommentTreeActivity.newIntent(this, model))
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    fun openMessenger(destination: String?, subject: String?, message: String?) {
        // Started for a result under request code 9001, so the subclass's onActivityResult can
        // tell the messenger's result apart from the comment screen's 9002.
        startActivityForResult(MessengerActivity.newIntent(this, destination, subject, message), 9001)
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    fun startCommentActivity(parent: String, previousComment: String) {
        startActivityForResult(CommentActivity.newIntent(this, parent, previousComment), 9002)
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }
}
