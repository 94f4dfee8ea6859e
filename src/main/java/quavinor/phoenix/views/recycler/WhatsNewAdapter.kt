/*
 * Shows release-note strings, one row per note, each inflated from list_item_whats_new and filled
 * by WhatsNewViewHolder.setMessage.
 */
package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import quavinor.phoenix.R

class WhatsNewAdapter : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Empty until setReleaseNotes is called, so the list starts with no rows.
     */
    private var releaseNotes: List<String> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val messageItem = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_whats_new, parent, false)
        return WhatsNewViewHolder(messageItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        (holder as WhatsNewViewHolder).setMessage(releaseNotes[i])
    }

    override fun getItemCount(): Int {
        return releaseNotes.size
    }

    /**
     * Keeps the caller's list as given, then redraws every row.
     */
    fun setReleaseNotes(releaseNotes: List<String>) {
        this.releaseNotes = releaseNotes
        notifyDataSetChanged()
    }
}
