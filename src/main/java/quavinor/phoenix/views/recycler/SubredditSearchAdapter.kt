/*
 * Shows subreddit search results, binding each row through SubredditViewHolder with one shared
 * callback that receives the tapped subreddit's display name. The default callback does nothing.
 */
package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import quavinor.phoenix.R
import quavinor.phoenix.api.search.SubredditSearchResponse.SearchData.SearchChild.Subreddit

class SubredditSearchAdapter (
        private var onClickListener: ((String) -> Unit) = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var results: List<Subreddit> = listOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SubredditViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_search_subreddit, parent, false))
    }

    // The cast holds because onCreateViewHolder only creates SubredditViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SubredditViewHolder).bindSubreddit(
                results[position],
                onClickListener
        )
    }

    override fun getItemCount(): Int {
        return results.size
    }

    // Replaces the whole list and redraws every row with no diffing, so passing the same results
    // again still rebinds them all.
    fun setResults(results: List<Subreddit>) {
        this.results = results
        notifyDataSetChanged()
    }
}
