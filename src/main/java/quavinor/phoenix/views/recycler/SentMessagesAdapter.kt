/*
 * Feeds a list of Message objects to a RecyclerView, one SentMessageViewHolder per row, all
 * inflated from list_item_message. The list is private and replaced only through setMessages,
 * which then tells the RecyclerView to rebind everything. onBindViewHolder indexes the same list
 * that getItemCount measures, so every bound position is in range.
 */
package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.Message

class SentMessagesAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	// list of messages
	private var messages: List<Message> = listOf()


	/**
	 * viewType is ignored because every row uses one layout; attachToRoot is false so that the
	 * RecyclerView attaches the row itself.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return SentMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_message, parent, false))
	}

	/**
	 * Only SentMessageViewHolder instances are ever created, so this cast holds.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as SentMessageViewHolder).bindMessage(messages[position])
	}

	/**
	 * Starts at 0 from the initial empty list, so an adapter attached before setMessages shows no
	 * rows.
	 */
	override fun getItemCount(): Int {
		return messages.size
	}


	/**
	 * Replaces the whole list and redraws every row, with no diffing.
	 */
	fun setMessages(messages: List<Message>) {
		this.messages = messages
		notifyDataSetChanged()
	}
}
