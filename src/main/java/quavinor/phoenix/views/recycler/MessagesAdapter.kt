/*
 * Feeds messages to a RecyclerView, creating a MessageViewHolder per row from the message list
 * layout and binding each row by position. The list starts empty, so no rows show until
 * setMessages supplies data.
 */
package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.api.repository.Message

public class MessagesAdapter  (private val onLongClick: (Message) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private var messages: List<Message> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        var view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.list_item_message, parent, false)

        return MessageViewHolder(view, onLongClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Every holder comes from onCreateViewHolder, so this cast holds.
        val viewHolder: MessageViewHolder = holder as MessageViewHolder
        viewHolder.bind(messages[position])
    }

    override fun getItemCount(): Int = messages.size

    public fun setMessages(messages: List<Message>)
    {
        this.messages = messages
        // Redraws every row, since no per-item changes are computed.
        this.notifyDataSetChanged()
    }
}
