/*
 * Shows a confirmation dialog whose title, message and button texts all come from the bundle
 * filled by SimpleDialogFactory. Each button records ACCEPTED or CANCELED in dialogState and then
 * calls the overridden dismiss. That dismiss closes the dialog and calls the listener's onAccept
 * only for ACCEPTED. The listener defaults to a no-op and is set by the factory outside the
 * bundle.
 */
package quavinor.phoenix.views.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import quavinor.phoenix.R

class SimpleDialog : DialogFragment() {
    /**
     * A framework-recreated instance keeps this no-op default, because the listener is not saved
     * in the arguments.
     */
    private var listener: SimpleDialogListener = NoOpSimpleDialogListener()
    /**
     * dismiss reads this, and both button handlers assign it before calling dismiss.
     */
    private lateinit var dialogState: SimpleDialogState

    interface SimpleDialogListener {
        fun onAccept()
    }

    enum class SimpleDialogState {
        CANCELED,
        ACCEPTED
    }

    companion object SimpleDialogCompanion

    class SimpleDialogFactory() {
        fun newInstance(
                title : String,
                message : String,
                acceptText : String,
                cancelText : String,
                listener: SimpleDialogListener
        ): SimpleDialog {
            val args = Bundle()
            args.putString("TITLE_KEY", title)
            args.putString("MESSAGE_KEY", message)
            args.putString("ACCEPT_KEY", acceptText)
            args.putString("CANCEL_KEY", cancelText)
            val d = SimpleDialog()
            d.arguments = args
            d.setListener(listener)
            return d
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        requireDialog().setCanceledOnTouchOutside(true)
        return inflater.inflate(R.layout.fragment_simple_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            /**
             * Back reaches the Dialog's own dismiss, not this fragment's override, so no state is
             * read and the listener is not called.
             */
            override fun onBackPressed() {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val args = arguments!!
        val title: String? = args.getString("TITLE_KEY")
        val message: String? = args.getString("MESSAGE_KEY")
        val accept: String? = args.getString("ACCEPT_KEY")
        val cancel: String? = args.getString("CANCEL_KEY")

        requireView().findViewById<TextView>(R.id.simple_dialog_title)
                .setText(title)
        requireView().findViewById<TextView>(R.id.simple_dialog_message)
                .setText(message)

        requireView().findViewById<TextView>(R.id.accept).setText(accept)
        requireView().findViewById<TextView>(R.id.accept).setOnClickListener {
            dialogState = SimpleDialogState.ACCEPTED
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.cancel).setText(cancel)
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialogState = SimpleDialogState.CANCELED
            dismiss()
        }
    }

    override fun dismiss() {
        // super.dismiss runs first, so onAccept is called after the fragment's removal has been
        // requested.
        super.dismiss()
        // CANCELED does nothing more, so cancel only closes the dialog.
        when(dialogState) {
            SimpleDialogState.ACCEPTED -> listener.onAccept()
            SimpleDialogState.CANCELED -> {}
        }
    }

    fun setListener(listener: SimpleDialogListener) {
        this.listener = listener
    }
}
