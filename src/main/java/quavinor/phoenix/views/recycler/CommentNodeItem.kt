package quavinor.phoenix.views.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import quavinor.phoenix.R
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.settings.ThemeColors
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.MarkdownTextView
import quavinor.phoenix.views.RedditGoldView
import quavinor.phoenix.views.RedditPlatinumView
import quavinor.phoenix.views.RedditSilverView
import quavinor.phoenix.views.ScoreView
import quavinor.phoenix.views.VotedView

/**
 * One row of the comment tree. Long press reports the bound node and the adapter position it had
 * at bind time.
 */
public class CommentNodeItem(
    private val model: CommentTree.CommentNode,
    private val onLongClick: (CommentTree.CommentNode, Int) -> Unit
) : Item<GroupieViewHolder>(), ExpandableItem
{
    // Set in bind; updateExpandIcon reads it, and only the click listeners set up in bind reach
    // that path.
    private lateinit var view: View
    private var expandableGroup: ExpandableGroup? = null

    override fun bind(holder: GroupieViewHolder, position: Int)
    {
        this.view = holder.itemView

        view.findViewById<TextView>(R.id.comment_username).text = model.byline
        view.findViewById<TextView>(R.id.comment_edited).visibility = model.visibility
        view.findViewById<TextView>(R.id.comment_time_ago).text = model.timeAgo
        view.findViewById<MarkdownTextView>(R.id.comment_body).setTextFromHtml(model.body)
        view.findViewById<View>(R.id.comment_depth).setBackgroundColor(model.color)
        // hasMoreReplies is checked before placeholder, so a node with both shows the count text.
        // Both cases swap the comment data for the load-more row.
        if (model.hasMoreReplies)
        {
            ViewUtils.show(view.findViewById(R.id.load_more_comments))
            ViewUtils.hide(view.findViewById(R.id.comment_data_container))
            // A count of 1 uses the singular string; any other value, 0 included, is formatted
            // into the plural one, e.g. 5 fills its placeholder with 5.
            view.findViewById<TextView>(R.id.load_more_comments).text = if (model.moreCount == 1)
                PhoenixApplication
                    .instance
                    .getString(R.string.load_one_more_comment)
            else
                String.format(PhoenixApplication
                        .instance
                        .getString(R.string.load_more_comments),
                    model.moreCount)
        }
        else if (model.placeholder)
        {
            ViewUtils.show(view.findViewById(R.id.load_more_comments))
            ViewUtils.hide(view.findViewById(R.id.comment_data_container))
            view.findViewById<TextView>(R.id.load_more_comments).text = PhoenixApplication
                .instance
                .getString(R.string.continue_thread)
        }
        else
        {
            // Recycled holders may still show the load-more row, so the normal case resets both
            // views.
            ViewUtils.hide(view.findViewById(R.id.load_more_comments))
            ViewUtils.show(view.findViewById(R.id.comment_data_container))
        }
        // Depth bar and divider get the same indent so they line up. Assigning layoutParams back
        // makes the view lay out again; mutating the object alone would not.
        var params:ViewGroup.MarginLayoutParams = view.findViewById<View>(R.id.comment_depth)
            .layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = model.indent
        view.findViewById<View>(R.id.comment_depth).layoutParams = params

        params = view.findViewById<View>(R.id.comment_divider).layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = model.indent
        view.findViewById<View>(R.id.comment_divider).layoutParams = params

        view.findViewById<RedditSilverView>(R.id.comment_reddit_silver).setupView(model.silvers)
        view.findViewById<RedditGoldView>(R.id.comment_reddit_gold).setupView(model.golds)
        view.findViewById<RedditPlatinumView>(R.id.comment_reddit_platinum).setupView(model.platinums)

        view.findViewById<ScoreView>(R.id.comment_score).setupView(model.score)
        view.findViewById<VotedView>(R.id.comment_voted).setVoteState(model.isVoted, model.isUpvoted)

        // Returning true consumes the long press so the click listener does not also fire.
        view.findViewById<LinearLayout>(R.id.comment_background).setOnLongClickListener {
            onLongClick(model, position)
            true
        }

        view.findViewById<LinearLayout>(R.id.comment_background).setOnClickListener {
            toggleExpanded()
        }

        // The body gets the same handlers so presses on the text act like presses on the row.
        view.findViewById<MarkdownTextView>(R.id.comment_body).setOnLongClickListener {
            onLongClick(model, position)
            true
        }

        view.findViewById<MarkdownTextView>(R.id.comment_body).setOnClickListener {
            toggleExpanded()
        }

        // No animation on bind, so recycled rows don't replay the fade or slide.
        updateExpandIcon(false)

        // Every property is set in both branches because recycled views keep the last row's
        // styling.
        if (model.byPostAuthor)
        {
            view.findViewById<TextView>(R.id.comment_username).background = PhoenixApplication.instance.getDrawable(R.drawable.oval_background_primary)
            view.findViewById<TextView>(R.id.comment_username).textSize = 12f
            view.findViewById<TextView>(R.id.comment_username).setTextColor(
                PhoenixApplication
                    .instance
                    .getColor(R.color.white_text_primary)
            )
        }
        else
        {
            view.findViewById<TextView>(R.id.comment_username).background = PhoenixApplication.instance.getDrawable(R.drawable.null_background)
            view.findViewById<TextView>(R.id.comment_username).textSize = 14f
            view.findViewById<TextView>(R.id.comment_username).setTextColor(ThemeColors.colorProvider.getPrimaryTextColor())
        }
    }

    // The group is toggled first so the icon reflects the new state.
    private fun toggleExpanded()
    {
        expandableGroup?.onToggleExpanded()
        updateExpandIcon(true)
    }

    private fun updateExpandIcon(animate: Boolean)
    {
        // Does nothing until a group is attached.
        expandableGroup?.let {group ->
            var expandIcon = view.findViewById<ImageView>(R.id.expand_comments)
            // Expanded hides the icon and collapsed shows it. Animations run 300 ms with no delay.
            if (group.isExpanded)
            {
                if (animate)
                {
                    ViewUtils.fadeOut(expandIcon, 300L, 0L)
                }
                else
                {
                    ViewUtils.makeInvisible(expandIcon)
                }
            }
            else
            {
                if (animate)
                {
                    ViewUtils.slideIn(expandIcon, 300L, 0L)
                }
                else
                {
                    ViewUtils.show(expandIcon)
                }
            }
        }
    }

    // Attaching flips the group's state once, so its starting expanded flag ends up inverted.
    override fun setExpandableGroup(onToggleListener: ExpandableGroup)
    {
        this.expandableGroup = onToggleListener
        onToggleListener.onToggleExpanded()
    }

    override fun getLayout(): Int  = R.layout.list_item_comment
}
