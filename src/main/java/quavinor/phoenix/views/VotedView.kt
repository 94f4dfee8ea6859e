/*
 * A vote badge inflated from voted_view. It is hidden when there is no vote. When shown, it swaps
 * its oval background and which arrow icon is visible for an up or down vote. setVoteState is the
 * entry point that also sets this view's own visibility; showUpvoted and showDownvoted change only
 * the inner views.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ViewUtils.hide
import quavinor.phoenix.util.ViewUtils.show

class VotedView(context: Context, attrs: AttributeSet) :
        LinearLayout(context, attrs) {
    private var viewCache: HashMap<Int, View?>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.voted_view, this, true)
    }

    /**
     * Example: (true, false) shows the view with the downvote background and icon. (false,
     * anything) hides the whole view and leaves the inner views as they were.
     */
    fun setVoteState(voted: Boolean, upvote: Boolean) {
        if (voted) {
            show(this)
            if (upvote) {
                showUpvoted()
            } else {
                showDownvoted()
            }
        } else {
            hide(this)
        }
    }

    fun showUpvoted() {
        findCachedView<RelativeLayout>(R.id.voted_container).background =
                PhoenixApplication.getDrawable(R.drawable.oval_background_upvote)
        show(findCachedView<ImageView>(R.id.upvoted_container))
        hide(findCachedView<ImageView>(R.id.downvoted_container))
    }

    fun showDownvoted() {
        findCachedView<RelativeLayout>(R.id.voted_container).background =
                PhoenixApplication.getDrawable(R.drawable.oval_background_downvote)
        hide(findCachedView<ImageView>(R.id.upvoted_container))
        show(findCachedView<ImageView>(R.id.downvoted_container))
    }

    /**
     * Same lazy per-id cache as StackingMenuItem: a hit skips findViewById, and a null result is
     * looked up again next time.
     */
    fun <T : View?> findCachedView(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id) as T?
            viewCache!![id] = view
        }
        return view as T
    }
}
