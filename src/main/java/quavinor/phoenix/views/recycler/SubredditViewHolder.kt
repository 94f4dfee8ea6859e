/*
 * Fills one subreddit search row with the url, a formatted subscriber count, the description and a
 * subscription label, and sends taps to the callback given on each bind.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.search.SubredditSearchResponse.SearchData.SearchChild.Subreddit
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.TextFormat
import quavinor.phoenix.util.ViewUtils

class SubredditViewHolder(view: View): RecyclerView.ViewHolder(view) {

    fun bindSubreddit(dto: Subreddit, onClickListener: ((String) -> Unit)) {

        itemView.findViewById<TextView>(R.id.search_subreddit_name).text = dto.url
        // The count goes through formatThousands first and is then put into the
        // number_of_subscribers string template.
        itemView.findViewById<TextView>(R.id.search_subreddit_subscribers).text =
                String.format(
                        PhoenixApplication.getString(R.string.number_of_subscribers),
                        TextFormat.formatThousands(dto.subscribers)
                )

        itemView.findViewById<LinearLayout>(R.id.search_subreddit_item_container).setOnClickListener {
            // displayName is read when the tap happens, not at bind time, and must be non-null
            // then.
            onClickListener.invoke(dto.displayName!!)
        }
        itemView.findViewById<TextView>(R.id.search_subreddit_description).text = dto.publicDescription

        // The label is shown only when logged in, but its text below is set either way.
        if (AccountHolder.accountManager.isLoggedIn) {
            ViewUtils.show(itemView.findViewById<TextView>(R.id.search_subreddit_subscribed))
        } else {
            ViewUtils.hide(itemView.findViewById<TextView>(R.id.search_subreddit_subscribed))
        }
        // A null userIsSubscriber counts as not subscribed.
        if (dto.userIsSubscriber ?: false) {
            itemView.findViewById<TextView>(R.id.search_subreddit_subscribed)
                    .text = PhoenixApplication.getString(R.string.subscribed)
        } else {
            itemView.findViewById<TextView>(R.id.search_subreddit_subscribed)
                    .text = PhoenixApplication.getString(R.string.not_subscribed)
        }
    }
}
