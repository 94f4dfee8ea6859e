/*
 * Binds one sent message into a list row: the from label, subject, relative time and a
 * markdown-rendered body through ViewUtils. SentMessagesAdapter creates these holders and calls
 * bindMessage once per bound position.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.util.ViewUtils

/**
 * Open so that subclasses can override bindMessage.
 */
open class SentMessageViewHolder(view: View): RecyclerView.ViewHolder(view) {

	/**
	 * Every call looks up the four TextViews by id again instead of caching them, and sets all
	 * four, so a recycled row keeps nothing from the message it showed before.
	 */
	open fun bindMessage(model: Message) {
		// The "from" label shows model.destination.
		itemView.findViewById<TextView>(R.id.message_from).text = model.destination
		itemView.findViewById<TextView>(R.id.message_subject).text = model.subject
		itemView.findViewById<TextView>(R.id.message_time_ago).text = model.timeAgo

		val messageBody = itemView.findViewById<TextView>(R.id.message_body)
		ViewUtils.setMarkdownText(messageBody, model.body, true)

	}
}
