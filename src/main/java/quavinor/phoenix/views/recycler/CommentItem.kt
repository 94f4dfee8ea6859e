/*
 * Fills one comment row from a Submission: award counters, score, vote state, author, time, edited
 * marker and markdown body. It wires long-presses on both the row background and the body text to
 * the caller's callback, passing the model and its position. The row is also given a flat style.
 * It gets 16dp horizontal padding, the depth view and expand button are hidden, and the divider's
 * start margin is set to 6dp.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.xwray.groupie.ViewHolder
import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.MarkdownTextView
import quavinor.phoenix.views.RedditGoldView
import quavinor.phoenix.views.RedditPlatinumView
import quavinor.phoenix.views.RedditSilverView
import quavinor.phoenix.views.ScoreView
import quavinor.phoenix.views.VotedView

class CommentItem(
    private val view: View,
    private val onLongClick: ((submission: Submission, position: Int) -> Unit)
) : ViewHolder(view) {

    fun bindComment(model: Submission, position: Int) {
        view.findViewById<RedditSilverView>(R.id.comment_reddit_silver).setupView(model.silvers)
        view.findViewById<RedditGoldView>(R.id.comment_reddit_gold).setupView(model.golds)
        view.findViewById<RedditPlatinumView>(R.id.comment_reddit_platinum).setupView(model.platinums)
        view.findViewById<ScoreView>(R.id.comment_score).setupView(model.score)
        view.findViewById<VotedView>(R.id.comment_voted).setVoteState(model.hasVote, model.isLiked)
        // Both listeners return true so the long press counts as handled. The body gets its own
        // listener so that pressing on the text reaches the same callback as pressing on the
        // background.
        view.findViewById<LinearLayout>(R.id.comment_background).setOnLongClickListener {
            onLongClick(model, position); true
        }
        view.findViewById<MarkdownTextView>(R.id.comment_body).setOnLongClickListener {
            onLongClick(model, position); true
        }

        // Top and bottom padding are zero, so only the horizontal inset comes from here.
        view.findViewById<RelativeLayout>(R.id.comment_layout).setPadding(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0)
        ViewUtils.hide(view.findViewById<View>(R.id.comment_depth))
        ViewUtils.hide(view.findViewById<ImageView>(R.id.expand_comments))
        view.findViewById<TextView>(R.id.comment_username).text = model.authorText
        view.findViewById<TextView>(R.id.comment_time_ago).text = model.dateAndSubreddit
        view.findViewById<TextView>(R.id.comment_edited).visibility = model.visibility
        // The body must be non-null here, because the !! throws on a null body.
        ViewUtils.setMarkdownText(view.findViewById<MarkdownTextView>(R.id.comment_body), model.body!!, true)

        // The params are changed in place and then assigned back. Assigning them back makes the
        // view lay out again with the new margin.
        with(view.findViewById<View>(R.id.comment_divider).layoutParams as ViewGroup.MarginLayoutParams) {
            marginStart = ViewUtils.dpToPx(6)
            view.findViewById<View>(R.id.comment_divider).layoutParams = this
        }
    }
}
