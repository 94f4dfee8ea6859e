/*
 * Text watcher that clears a TextInputLayout's error on every text change, then runs the given
 * callback.
 */
package quavinor.phoenix.util

import com.google.android.material.textfield.TextInputLayout

class ErrorClearingWatcher(private val view: TextInputLayout, private val action: () -> Unit) : SimpleTextWatcher() {

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        view.error = null
        action()
    }
}
