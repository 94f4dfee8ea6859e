/*
 * Builds a tree of comment nodes from a comment listing, storing display-ready values on each
 * node. Construction walks the listing's top-level children as depth-0 roots, then recurses
 * through each child's replies, giving every reply its parent's depth plus one. Each node formats
 * its time text and picks its color through the tree's context, so that context must be able to
 * resolve these resources.
 */
package quavinor.phoenix.comments

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import quavinor.phoenix.R
import quavinor.phoenix.api.comment.CommentListing
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.RelativeTime
import quavinor.phoenix.util.ViewUtils

class CommentTree(private val listing: CommentListing, private val context: Context = PhoenixApplication.instance) {

    val comments = mutableListOf<CommentNode>()

    // build the entire tree into the 'comments' field from the listing used in the constructor
    init {
        buildTree()
    }

    /**
     * Appends to 'comments' without clearing it, so calling this again after init adds every root
     * a second time. A null listing data or children list leaves the tree empty, while a top-level
     * child with null data throws at the !!.
     */
    fun buildTree() {
        listing.data?.children?.forEach { child ->
            val node = CommentNode(child.data!!, 0)
            comments.add(node)
            addReplies(child, node)
        }
    }

    /**
     * Depth-first: each reply is added to its parent and its own replies are added before the next
     * sibling. A reply whose data or body is null is skipped, and so are all of its replies.
     */
    private fun addReplies(child: CommentListing.ListingData.ListingChild, parent: CommentNode) {
        val replies = child.data?.replies?.data?.children
        replies?.forEach { reply ->
            reply.data?.body?.let { body ->
                    val node = CommentNode(reply.data!!, parent.depth + 1)
                    parent.children.add(node)
                    addReplies(reply, node)
            }
        }
    }

    inner class CommentNode (dto: CommentListing.ListingData.ListingChild.CommentData, val depth: Int) {

        // id of comment
        private val id = dto.id

        // fullname of comment, e.g. t1_abc
        val name = dto.name

        // data values used for populating the views of a CommentNode
        val silvers = dto.gildings.gid1
        val golds = dto.gildings.gid2
        val platinums = dto.gildings.gid3
        val author = dto.author
        val score = dto.score
        private val createdUtc = dto.createdUtc
        var liked = dto.likes
        private val edited = dto.edited
        private val subreddit = dto.subreddit
        var saved = dto.saved
        // markdown body of comment
        val body = dto.body

        val children = mutableListOf<CommentNode>()

        // set for comments by the post's author
        var byPostAuthor = false

        // computed value used in CommentNode usages
        val moreCount = dto.count
        /**
         * True only when the comment lists child ids and also has a nonzero count.
         */
        val hasMoreReplies = dto.children.isNotEmpty() && dto.count != 0
        /**
         * Matches only a comment with no child ids, a zero count and the id "_".
         */
        val placeholder = dto.children.isEmpty() && dto.count == 0 && dto.id == "_"

        // vote state derived from 'liked'; false while no vote is set
        val isUpvoted: Boolean
            get() = liked ?: false
        /**
         * A liked value of false gives true here, and null gives false.
         */
        val isDownvoted: Boolean
            get() = liked?.not() ?: false
        val isVoted: Boolean
            get() = liked != null

        val byline = "by /u/$author"
        /**
         * The same relative-time value picks the plural form and fills the format argument, and "
         * to /r/<subreddit>" is appended.
         */
        val timeAgo = "${context.getResources().getQuantityString(RelativeTime.getRelativeTimeStringRes(createdUtc), RelativeTime.getRelativeTimeValue(createdUtc), RelativeTime.getRelativeTimeValue(createdUtc))} to /r/${dto.subreddit}"
        /**
         * Hidden only when 'edited' is exactly the string "false"; any other value shows the view.
         */
        val visibility = if (edited == "false") View.GONE else View.VISIBLE
        /**
         * Depth 1 gives 0 and depth 3 gives 2 * dpToPx(4); a root at depth 0 gives -dpToPx(4).
         */
        val indent = (depth - 1) * ViewUtils.dpToPx(4)
        /**
         * Roots are transparent; deeper levels repeat a six-color cycle by depth mod 6, so depth 1
         * and depth 7 both use colorPrimary and depth 6 uses primary_orange.
         */
        val color =
            ContextCompat.getColor(
                context,
                if (depth == 0) R.color.transparent else
                when (depth % 6) {
                    0 -> R.color.primary_orange
                    1 -> R.color.colorPrimary
                    2 -> R.color.primary_blue
                    3 -> R.color.primary_green
                    4 -> R.color.colorAccent
                    else -> R.color.primary_purple
                }
            )

    }

}
