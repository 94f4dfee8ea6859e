/*
 * Supplies a static header row for a Groupie list, inflating the comments header layout with
 * nothing to bind.
 */
package quavinor.phoenix.views.recycler

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import quavinor.phoenix.R

public class CommentsHeaderItem : Item<GroupieViewHolder>()
{
    override fun bind(holder: GroupieViewHolder, position: Int)
    {
        // Nothing
    }

    override fun getLayout(): Int = R.layout.layout_comments_header
}
