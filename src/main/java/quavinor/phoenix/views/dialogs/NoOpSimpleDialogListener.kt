package quavinor.phoenix.views.dialogs

/**
 * SimpleDialog's default listener, letting accept run without a null check.
 */
class NoOpSimpleDialogListener : SimpleDialog.SimpleDialogListener {
    override fun onAccept() {
        // Nothing to do here.
    }
}
