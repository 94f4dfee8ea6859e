/*
 * Holds one release-note row and writes a message into its whats_new_item_text TextView.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import quavinor.phoenix.R

class WhatsNewViewHolder(private var view: View) : RecyclerView.ViewHolder(view) {

    fun setMessage(message: String) {
        // The TextView is looked up again on every call.
        view.findViewById<TextView>(R.id.whats_new_item_text).text = message
    }
}
