/*
 * Fills one message row from a Message: author, subject, age, Markdown body and an unread marker
 * shown only for new messages. The row's click interceptor hands the message to the callback the
 * holder was built with.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.api.repository.Message
import quavinor.phoenix.util.ViewUtils
import kotlinx.android.synthetic.main.list_item_message.view.*

open class MessageViewHolder(private val view: View, private val onLongClick: (Message) -> Unit) : RecyclerView.ViewHolder(view)
{
    fun bind(model: Message)
    {
        view.message_from.text = model.author
        view.message_subject.text = model.subject
        view.message_time_ago.text = model.timeAgo
        ViewUtils.setMarkdownText(view.message_body, model.body, true)
        ViewUtils.setVisible(view.message_unread, model.isNew)
        view.message_click_interceptor.setOnClickListener {
            onLongClick(model)
        }

        // Returning true marks the long press as handled.
        view.message_click_interceptor.setOnLongClickListener {
            onLongClick(model)
            true
        }
    }
}
