/*
 * Shows a full-width dialog of comment actions (save, message, reply, upvote, downvote) whose look
 * reflects the saved and vote flags in its arguments. Factory.newInstance stores those flags in
 * the arguments bundle and keeps the listener in memory. onStart reads the flags back, colors each
 * row, and wires each tap to the listener followed by dismiss. With no logged-in account, every
 * row is drawn in the disabled color and has no click handler. The row setup runs in onStart, so
 * it is repeated each time the dialog starts.
 */
package quavinor.phoenix.views.dialogs

import android.app.Dialog
import android.graphics.drawable.Drawable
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

class CommentActionsDialog : DialogFragment() {
    companion object {
        /**
         * Keys for the boolean flags that Factory writes into the arguments bundle and onStart
         * reads back.
         */
        private const val savedKey = "SAVED_KEY"
        private const val upOrDownKey = "UP_OR_DOWN_KEY"
        private const val hasVotedKey = "HAS_VOTED_KEY"
    }

    /**
     * Held only in memory, not in arguments. It is set only by Factory.newInstance, so a
     * recreated dialog closes in onStart.
     */
    private lateinit var listener: Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // requireDialog works here because DialogFragment builds the dialog in onCreateDialog
        // before it inflates the view. Tapping outside the dialog cancels it.
        requireDialog().setCanceledOnTouchOutside(true)
        return inflater.inflate(R.layout.fragment_comment_actions_dialog, container, false)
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
        val saved = arguments!!.getBoolean(savedKey)
        // If Factory got a null upOrDown, the key is absent and getBoolean returns false. So
        // hasVoted=true with no direction is drawn as a downvote.
        val upOrDown = arguments!!.getBoolean(upOrDownKey)
        val hasVoted = arguments!!.getBoolean(hasVotedKey)

        var upColor = PhoenixApplication.getColor(R.color.primary_orange)
        var downColor = PhoenixApplication.getColor(R.color.primary_blue)

        // Only the active vote keeps its accent. Example: hasVoted=true, upOrDown=true gives an
        // orange up label and orange up arrow. The down row falls back to the primary text color
        // and the dark down arrow.
        if (!(hasVoted && upOrDown)) {
            upColor = ThemeColors.colorProvider.getPrimaryTextColor()
        }
        val upResource: Drawable?
        upResource = if (hasVoted && upOrDown) {
            PhoenixApplication.getDrawable(R.drawable.ic_arrow_up_orange)
        } else {
            PhoenixApplication.getDrawable(R.drawable.ic_arrow_up_dark)
        }

        if (!(hasVoted && !upOrDown)) {
            downColor = ThemeColors.colorProvider.getPrimaryTextColor()
        }
        val downResource: Drawable?
        downResource = if (hasVoted && !upOrDown) {
            PhoenixApplication.getDrawable(R.drawable.ic_arrow_down_blue)
        } else {
            PhoenixApplication.getDrawable(R.drawable.ic_arrow_down_dark)
        }

        // The save icon and label follow the saved flag whether or not the user is logged in;
        // login changes only their color and whether they respond to taps.
        requireView().findViewById<ImageView>(R.id.save_icon).setImageDrawable(PhoenixApplication.getDrawable(if (saved) R.drawable.ic_save_filled_dark else R.drawable.ic_save_border_dark))
        requireView().findViewById<TextView>(R.id.save_text).setText(if (saved) R.string.unsave else R.string.save)

        // Logged in: each row is tinted with the primary text color, and a tap calls the matching
        // listener method, then dismisses.
        if (AccountHolder.accountManager.isLoggedIn) {
            requireView().findViewById<TextView>(R.id.save_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<ImageView>(R.id.save_icon) .drawable.setTint(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<LinearLayout>(R.id.save).setOnClickListener {
                listener.onSave()
                dismiss()
            }

            requireView().findViewById<TextView>(R.id.message_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<ImageView>(R.id.message_icon).drawable.setTint(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<LinearLayout>(R.id.message).setOnClickListener {
                listener.onMessage()
                dismiss()
            }

            requireView().findViewById<TextView>(R.id.reply_text).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<ImageView>(R.id.reply_icon).drawable.setTint(ThemeColors.colorProvider.getPrimaryTextColor())
            requireView().findViewById<LinearLayout>(R.id.reply).setOnClickListener {
                listener.onReply()
                dismiss()
            }

            // Vote rows use the colors and drawables chosen above instead of a tint, so the active
            // vote stays orange or blue.
            requireView().findViewById<TextView>(R.id.upvote_text).setTextColor(upColor)
            requireView().findViewById<ImageView>(R.id.upvote_icon).setImageDrawable(upResource)
            requireView().findViewById<LinearLayout>(R.id.upvote).setOnClickListener {
                listener.onUpvote()
                dismiss()
            }

            requireView().findViewById<TextView>(R.id.downvote_text).setTextColor(downColor)
            requireView().findViewById<ImageView>(R.id.downvote_icon).setImageDrawable(downResource)
            requireView().findViewById<LinearLayout>(R.id.downvote).setOnClickListener {
                listener.onDownvote()
                dismiss()
            }
        } else {
            // Logged out: every row, the vote rows included, is tinted with the disabled color and
            // its click listener is cleared. Taps then do nothing and the dialog stays open.
            requireView().findViewById<TextView>(R.id.save_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.save_icon) .drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.save).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.message_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.message_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.message).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.reply_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.reply_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.reply).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.upvote_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.upvote_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.upvote).setOnClickListener(null)

            requireView().findViewById<TextView>(R.id.downvote_text).setTextColor(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<ImageView>(R.id.downvote_icon).drawable.setTint(ThemeColors.colorProvider.getDisabledTextColor())
            requireView().findViewById<LinearLayout>(R.id.downvote).setOnClickListener(null)
        }

        // Without a window the sizing step is skipped. Otherwise the dialog spans the full width
        // and wraps its content height.
        val window = dialog?.window ?: return
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The only place listener is assigned, so a dialog built any other way closes as soon as it
     * starts.
     */
    class Factory {
        fun newInstance(saved: Boolean, hasVoted: Boolean, upOrDown: Boolean?, listener: Listener): CommentActionsDialog {
            val fragment = CommentActionsDialog()
            val args = Bundle()
            args.putBoolean(savedKey, saved)
            args.putBoolean(hasVotedKey, hasVoted)
            if (upOrDown != null) {
                args.putBoolean(upOrDownKey, upOrDown)
            }
            fragment.arguments = args
            fragment.listener = listener
            return fragment
        }
    }

    /**
     * Each callback is followed by dismiss, and none is called when no account is logged in.
     */
    interface Listener {
        fun onSave()      // Called when the user taps save
        fun onUpvote()
        fun onDownvote()
        fun onMessage()
        fun onReply()
    }
}
