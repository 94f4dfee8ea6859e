/*
 * Shows a short Snackbar with the primary-color background, white message and action text, and an
 * optional action button.
 */
package quavinor.phoenix.views

import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication

object SnackbarHelper {
    fun showSnackbar(layout: CoordinatorLayout?, message: String,
                     actionText: String? = null, action: () -> Unit = {}) {
        // A null layout shows nothing, and the action is never run.
        layout?.let {
            val snackbar = Snackbar.make(it, message, Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view as Snackbar.SnackbarLayout
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            val actionView = snackbarView.findViewById<TextView>(R.id.snackbar_action)
            snackbarView.setBackgroundColor(PhoenixApplication.getColor(R.color.colorPrimary))
            textView.setTextColor(PhoenixApplication.getColor(R.color.white_text_primary))
            actionView.setTextColor(PhoenixApplication.getColor(R.color.white_text_primary))
            // Without actionText no button is attached, so the default empty action is never
            // called.
            if (actionText != null) {
                snackbar.setAction(actionText) {
                    action()
                }
            }
            snackbar.show()
        }
    }
}
