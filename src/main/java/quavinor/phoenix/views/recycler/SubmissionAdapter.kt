/*
 * Displays posts and comments in one RecyclerView list. getItemViewType picks a row type from each
 * item's submissionType. onCreateViewHolder inflates the matching layout and passes in its
 * callbacks, and onBindViewHolder casts the holder back and binds the item at its position.
 * setSubmissions and markSubmissionRead change the data, then redraw every row.
 */
package quavinor.phoenix.views.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission

class SubmissionAdapter(
    private val onPostClicked: (Submission) -> Unit = {},
    private val onThumbnailClicked: (Submission) -> Unit = {},
    private val onCommentLongClick: (Submission, itemIndex: Int) -> Unit = { _, _ -> },
    private val onPostLongClick: (Submission, itemIndex: Int) -> Unit = { _, _ -> },
    private val onUpvoteClicked: (Submission, itemIndex: Int) -> Unit = { _, _ -> },
    private val onDownvoteClicked: (Submission, itemIndex: Int) -> Unit = { _, _ -> }
) :
    RecyclerView.Adapter<ViewHolder>() {

    private var submissions: List<Submission> = ArrayList()

    companion object {
        const val TYPE_POST = 1
        const val TYPE_COMMENT = 2
    }

    // Any view type other than TYPE_POST gets the comment layout.
    override fun onCreateViewHolder(parent: ViewGroup, typeOfView: Int): ViewHolder {
        return when (typeOfView) {
            TYPE_POST -> {
                val postItem: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_post, parent, false)
                PostViewHolder(
                    postItem,
                    onPostClicked,
                    onThumbnailClicked,
                    onPostLongClick,
                    onUpvoteClicked,
                    onDownvoteClicked
                )
            }
            else -> {
                val commentItem: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_comment, parent, false)
                CommentItem(commentItem, onCommentLongClick)
            }
        }
    }

    // The casts depend on onCreateViewHolder: TYPE_POST holders are PostViewHolder, and all others
    // are CommentItem.
    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        when (holder.itemViewType) {
            TYPE_POST -> {
                (holder as PostViewHolder).bindPost(submissions[i], i)
            } else -> {
                (holder as CommentItem).bindComment(submissions[i], i)
            }
        }

    }

    override fun getItemCount(): Int {
        return submissions.size
    }

    // Example: submissionType 0 gives TYPE_POST, while 2 or any other nonzero value gives
    // TYPE_COMMENT.
    override fun getItemViewType(position: Int): Int {
        return if (submissions[position].submissionType != 0) {
            TYPE_COMMENT
        } else {
            TYPE_POST
        }
    }

    // toMutableList copies the list, but the Submission objects are still shared with the caller.
    fun setSubmissions(submissions: List<Submission>) {
        this.submissions = submissions.toMutableList()
        this.notifyDataSetChanged()
    }

    // Matches by id and marks only the first match; an unknown id changes nothing but still
    // refreshes every row.
    fun markSubmissionRead(submission: Submission) {
        submissions.find { it.id == submission.id }?.hasSeen = true
        notifyDataSetChanged()
    }
}
