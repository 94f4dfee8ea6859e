/*
 * Listens to a RecyclerView's scrolling and calls OnBottomReachedListener whenever the last item
 * is on screen.
 */
package quavinor.phoenix.views.recycler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScrollToBottomListener(private val scrollToBottomListener: OnBottomReachedListener): RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The cast means this works only with a LinearLayoutManager or a subclass of it.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        // Example: first visible position 40, 10 children and 50 items gives 50 >= 50, so it
        // fires. It fires again on every scroll event while the end stays visible.
        if (pastVisibleItems + visibleItemCount >= totalItemCount) {
            // End of list
            scrollToBottomListener.onBottomReached()
        }
    }

    interface OnBottomReachedListener {
        /**
         * Callback if the user scrolls down to/past the end of the list
         */
        fun onBottomReached()
    }
}
