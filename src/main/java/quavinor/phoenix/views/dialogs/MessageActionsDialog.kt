/*
 * Shows a full-width dialog of message actions: mark read, delete and reply. Factory puts the
 * canReply flag into the arguments and keeps the listener in memory. onStart colors the rows and
 * wires each tap to the listener, then dismiss. Without a logged-in account all rows are disabled.
 * When logged in, reply is enabled only if canReply is true.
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
import quavinor.phoenix.settings.ThemeColors

class MessageActionsDialog : DialogFragment() {
    companion object {
        val dialogTag = "DIALOG_TAG"
        /**
         * Argument key written by Factory and read in onStart. It is public, unlike the comment
         * dialog's keys.
         */
        val canReplyKey = "CAN_REPLY_KEY"
    }

    /**
     * Set only by Factory.newInstance and not saved with the fragment, which is why onStart closes
     * a dialog that lacks it.
     */
    private lateinit var listener: Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The dialog from onCreateDialog already exists at this point. Tapping outside it cancels.
        requireDialog().setCanceledOnTouchOutside(true)
        return inflater.inflate(R.layout.fragment_message_actions_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press dismisses directly instead of going through the default cancel path.
        val dialog = object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                dismiss()
            }
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Recreated by the framework, the dialog has no listener to report to, so it closes.
        if (!::listener.isInitialized) return dismiss()
        // A missing key reads as false, so reply is then shown as disabled.
        val canReply = arguments!!.getBoolean(canReplyKey)

        // Logged in: mark read and delete are always active and tinted with the primary text
        // color.
        if (AccountHolder.accountManager.isLoggedIn) {
            requireView().findViewById<TextView>(R.id.mark_read_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<ImageView>(R.id.mark_read_icon).drawable.setTint(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<LinearLayout>(R.id.mark_read).setOnClickListener {
                listener.onMarkRead()
                dismiss()
            }

            requireView().findViewById<TextView>(R.id.delete_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<ImageView>(R.id.delete_icon).drawable.setTint(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<LinearLayout>(R.id.delete).setOnClickListener {
                listener.onDelete()
                dismiss()
            }

            // Example: canReply=false draws the reply row in the disabled color and clears its
            // click listener, so tapping it leaves the dialog open.
            requireView().findViewById<TextView>(R.id.reply_text).setTextColor(
                    if (canReply) ThemeColors.colorProvider.getPrimaryTextColor() else ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.reply_icon).drawable.setTint(
                    if (canReply) ThemeColors.colorProvider.getPrimaryTextColor() else ThemeColors.colorProvider.getDisabledTextColor())
            if (canReply) {
                requireView().findViewById<LinearLayout>(R.id.reply).setOnClickListener {
                    listener.onReply()
                    dismiss()
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.reply).setOnClickListener(null)
            }
        } else {
            // Logged out: all three rows are disabled whatever canReply says.
            requireView().findViewById<TextView>(R.id.mark_read_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.mark_read_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.mark_read).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.delete_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.delete_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.delete).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.reply_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.reply_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.reply).setOnClickListener(null)
        }

        // Without a window the sizing step is skipped. Otherwise the dialog gets the full width
        // and its content height.
        val window = dialog?.window ?: return
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class Factory {
        fun newInstance(canReply: Boolean, listener: Listener): MessageActionsDialog {
            val fragment = MessageActionsDialog()
            val args = Bundle()
            args.putBoolean(MessageActionsDialog.canReplyKey, canReply)
            fragment.arguments = args
            fragment.listener = listener
            return fragment
        }
    }

    /**
     * Each callback is followed by dismiss of the dialog.
     */
    interface Listener {
        fun onMarkRead()
        fun onDelete()
        fun onReply()
    }
}
