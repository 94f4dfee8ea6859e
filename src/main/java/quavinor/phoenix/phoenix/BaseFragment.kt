/*
 * Brings the activity base's action bar, snackbar and screen-launch helpers to fragments, reaching
 * the bar and transitions through the host activity. It also adds a Back hook that the host can
 * query. The action bar helpers cast the host to AppCompatActivity, and the launch helpers use
 * requireActivity, so all of them need the fragment attached.
 */
package quavinor.phoenix.phoenix

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import quavinor.phoenix.R
import quavinor.phoenix.comment.CommentActivity
import quavinor.phoenix.messenger.MessengerActivity
import quavinor.phoenix.views.SnackbarHelper

abstract class BaseFragment : Fragment() {

    abstract val coordinatorLayout: CoordinatorLayout

    /**
     * Read when Back is pressed; true means the fragment used it. Defaults to false; subclasses
     * that use Back themselves override it.
     */
    open val isBackPressHandled: Boolean
        get() = false

    fun setActionBarTitle(title: String, upButton: Boolean) {
        (activity as AppCompatActivity).supportActionBar?.apply {
            setTitle(title)
            setDisplayShowTitleEnabled(true)
            setDisplayShowCustomEnabled(false)
            setDisplayHomeAsUpEnabled(upButton)
        }
    }

    fun setupActionBar(view: View) {
        (activity as AppCompatActivity).supportActionBar?.apply {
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

    fun openUrl(weburl: String?) {
        // The URL opens in whichever app handles ACTION_VIEW for it. The slide transition is
        // applied only when a host activity is present.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(weburl)))
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    fun openMessenger(destination: String?, subject: String?, message: String?) {
        val act = requireActivity()
        // Calling startActivityForResult on the fragment rather than on the activity sends the
        // 9001 result back to this fragment's onActivityResult.
        startActivityForResult(MessengerActivity.newIntent(act, destination, subject, message), 9001)
        act.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    fun startCommentActivity(parent: String, previousComment: String) {
        val act = requireActivity()
        startActivityForResult(CommentActivity.newIntent(act, parent, previousComment), 9002)
        act.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }
}
