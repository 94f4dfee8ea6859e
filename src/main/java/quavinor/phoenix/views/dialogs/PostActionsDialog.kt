/*
 * Shows a dialog with save and message actions for a post. PostActionsFactory builds it, putting
 * the saved flag in the argument bundle and handing the listener straight to the field. onStart
 * uses the flag to pick the save icon and label. It then checks AccountHolder's login state:
 * logged in, both actions get the primary color and click handlers; logged out, they are greyed
 * out and their handlers cleared. Each enabled action calls the listener and then dismisses the
 * dialog.
 */
package quavinor.phoenix.views.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.settings.ThemeColors

class PostActionsDialog : DialogFragment() {

    companion object PostActionsCompanion

    interface PostActionsListener {
        fun onSaveClicked()
        fun onMessageClicked()
    }

    class PostActionsFactory() {
        fun newInstance(
                saved: Boolean, listener: PostActionsListener): PostActionsDialog {
            val d = PostActionsDialog()
            val args = Bundle()
            args.putBoolean("SAVED_KEY", saved)
            d.arguments = args
            // Only the saved flag goes into the bundle, so the listener lives only as long as this
            // instance does.
            d.listener = listener
            return d
        }
    }

    /**
     * lateinit; a dialog recreated without one closes in onStart, before any tap.
     */
    private lateinit var listener: PostActionsListener

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // DialogFragment creates its dialog before onCreateView, so requireDialog is usable here.
        requireDialog().setCanceledOnTouchOutside(true)
        return inflater.inflate(R.layout.fragment_post_actions_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            /**
             * This skips the default cancel path, so back closes the dialog without checking
             * whether it is cancelable.
             */
            override fun onBackPressed() {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Recreated by the framework, the dialog has no listener to report to, so it closes.
        if (!::listener.isInitialized) return dismiss()
        // Flag and login state are read again on every start, so icon, label and enablement match
        // the current state each time.
        val args = arguments!!
        val saved: Boolean = args.getBoolean("SAVED_KEY")
        requireView().findViewById<ImageView>(R.id.save_icon)
                .setImageDrawable(when (saved) {
                    true -> PhoenixApplication.getDrawable(R.drawable.ic_save_filled_dark)
                    else -> PhoenixApplication.getDrawable(R.drawable.ic_save_border_dark)
                })
        requireView().findViewById<TextView>(R.id.save_text)
                .setText(when (saved) {
                    true -> R.string.unsave
                    else -> R.string.save
                })

        when (AccountHolder.accountManager.isLoggedIn) {
            true -> {
                requireView().findViewById<TextView>(R.id.save_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
                requireView().findViewById<ImageView>(R.id.save_icon).drawable
                        .setTint(ThemeColors.colorProvider.getPrimaryTextColor())
                requireView().findViewById<LinearLayout>(R.id.save).setOnClickListener {
                    listener.onSaveClicked()
                    dismiss()
                }
                requireView().findViewById<TextView>(R.id.message_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
                requireView().findViewById<ImageView>(R.id.message_icon).drawable
                        .setTint(ThemeColors.colorProvider.getPrimaryTextColor())
                requireView().findViewById<LinearLayout>(R.id.message).setOnClickListener {
                    listener.onMessageClicked()
                    dismiss()
                }
            }
            // Clearing the handlers matters because onStart can run again, and handlers set by the
            // logged-in branch would otherwise stay.
            false -> {
                requireView().findViewById<TextView>(R.id.save_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
                requireView().findViewById<ImageView>(R.id.save_icon).drawable
                        .setTint(ThemeColors.colorProvider.getDisabledTextColor())
                requireView().findViewById<LinearLayout>(R.id.save).setOnClickListener(null)
                requireView().findViewById<TextView>(R.id.message_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
                requireView().findViewById<ImageView>(R.id.message_icon).drawable
                        .setTint(ThemeColors.colorProvider.getDisabledTextColor())
                requireView().findViewById<LinearLayout>(R.id.message).setOnClickListener(null)
            }
        }

        // Sizes the window to the full screen width and a height that fits the content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
