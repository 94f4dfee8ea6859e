package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.Message

class MessageAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	// list of messages
	private var messages: List<Message> = listOf()


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return MessageViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.list_item_message, parent, false))
	}

	/**
	 * Only MessageViewHolder2 instances are ever created, so this cast holds.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		(holder as MessageViewHolder2).bindMessage(messages[position])
	}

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
