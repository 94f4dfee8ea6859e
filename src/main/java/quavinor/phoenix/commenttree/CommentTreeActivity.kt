/*
 * Shows a post's comments as nested, expandable rows in a RecyclerView. onCreate puts a header
 * item in the adapter and observes the view model's error, vote, save, loading and comment
 * LiveData. It then asks the view model to load comments for the Submission passed in the intent.
 * Each comment list replaces one Section of nested ExpandableGroups, and nodes whose author
 * matches the post's raw author are flagged on the way. Long-pressing a comment opens an actions
 * dialog whose callbacks go to the view model or open messaging and reply screens.
 */
package quavinor.phoenix.commenttree

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.ViewHolder

import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.phoenix.BaseActivity
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.dialogs.CommentActionsDialog
import quavinor.phoenix.views.recycler.CommentNodeItem
import quavinor.phoenix.views.recycler.CommentsHeaderItem

import kotlinx.android.synthetic.main.activity_comment_tree.*

/**
 * An activity that displays a comment tree.
 */
class CommentTreeActivity : BaseActivity() {

    // Lazy, so the lookup runs once, on first use in onCreate, after the activity exists;
    // ViewModelProviders scopes the instance to this activity.
    private val commentTreeViewModel by lazy { ViewModelProviders.of(this).get(CommentTreeViewModel::class.java) }

    override val coordinatorLayout: CoordinatorLayout get() = comment_tree_coordinator

    companion object IntentFactory {
        fun newIntent(activity: Activity, model: Submission): Intent {
            val intent = Intent(activity, CommentTreeActivity::class.java)
            // getPostModel reads the Submission back with this same key, so the two strings must
            // stay identical.
            intent.putExtra("MODEL_KEY", model)
            return intent
        }
    }

    private fun getPostModel(): Submission {
        // This reads the extra again on every call, so it runs once per comment through
        // markPostAuthorComment.
        return intent.getParcelableExtra("MODEL_KEY")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_tree)

        setSupportActionBar(primary_toolbar)
        setActionBarTitle(PhoenixApplication.getString(R.string.comments), true)
        // adapter is declared further down, but property initializers run at construction, so it
        // is already set when onCreate runs.
        post_details_recycler.adapter = adapter
        post_details_recycler.layoutManager = LinearLayoutManager(this)
        // The header is added before any comment section, and renderComments removes only its own
        // section, so the header stays first.
        adapter.add(CommentsHeaderItem())

        // Observe changes to view model. This is lifecycle aware.
        with (commentTreeViewModel) {
            errorMessage.observe(this@CommentTreeActivity, Observer<String> { message -> showSnackbar(message) })
            // Vote and save results refresh every row instead of one position.
            voteChange.observe(this@CommentTreeActivity, Observer { adapter.notifyDataSetChanged() })
            saved.observe(this@CommentTreeActivity, Observer<Boolean> { adapter.notifyDataSetChanged() })
            loading.observe(this@CommentTreeActivity, Observer<Boolean> { loading ->
                when (loading) {
                    true -> comment_tree_loading_view.showLoading()
                    false -> comment_tree_loading_view.hideLoading()
                }
            })
            // An empty list only shows the placeholder and does not remove a section that was
            // rendered earlier.
            comments.observe(this@CommentTreeActivity, Observer<List<CommentTree.CommentNode>> { comments -> when {
                    comments.isEmpty() -> showNoCommentsView()
                    else -> {
                        renderComments(comments)
                        hideNoCommentsView()
                    }
                }
            })

            loadComments(getPostModel())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showNoCommentsView() {
        ViewUtils.show(no_comments_view)
    }

    private fun hideNoCommentsView() {
        ViewUtils.hide(no_comments_view)
    }

    private var commentSection: Section? = null
    private val adapter = GroupAdapter<ViewHolder>()

    private fun renderComments(children: List<CommentTree.CommentNode>) {
        // Dropping the previous section first stops repeated emissions from stacking duplicate
        // trees under the header.
        commentSection?.let { adapter.remove(it) }

        commentSection = Section()
        for (child in children) {
            // For a top-level comment A with reply B, and B with reply C, this gives group A
            // holding group B, which holds group C.
            val parent = ExpandableGroup(CommentNodeItem(markPostAuthorComment(child), onCommentLongClick))
            addReplies(child, parent)
            commentSection?.add(parent)
        }

        // The non-null assertion holds because the section was assigned just above.
        adapter.add(commentSection!!)
    }

    // Depth-first recursion: each reply's own replies are attached before the reply joins its
    // parent, so the recursion is as deep as the reply chain.
    private fun addReplies(parentNode: CommentTree.CommentNode, parentItem: ExpandableGroup) {
        for (child in parentNode.children) {
            val childGroup = ExpandableGroup(CommentNodeItem(markPostAuthorComment(child), onCommentLongClick))
            addReplies(child, childGroup)
            parentItem.add(childGroup)
        }
    }

    // This receives a node and its adapter position. The dialog's initial state comes from the
    // node's saved, voted and liked flags.
    private val onCommentLongClick = {
        model: CommentTree.CommentNode,
        position: Int ->
            val listener = object : CommentActionsDialog.Listener {

                override fun onSave() {

                    commentTreeViewModel.toggleCommentSave(model)
                }

                override fun onUpvote() {

                    // The adapter position goes along with the node so the view model can report
                    // which row's vote changed.
                    commentTreeViewModel.upvoteComment(model, position)
                }

                override fun onDownvote() {

                    commentTreeViewModel.downvoteComment(model, position)
                }

                override fun onMessage() {
                    openMessenger(model.author, null, null)
                }

                override fun onReply() {
                    startCommentActivity(model.name, model.body)
                }
            }

            val dialog = CommentActionsDialog.Factory()
                            .newInstance(model.saved, model.isVoted, model.isUpvoted, listener)
            dialog.show(supportFragmentManager, "DIALOG_TAG")
    }

    // Flags comments written by the author of the post.
    private fun markPostAuthorComment(child: CommentTree.CommentNode): CommentTree.CommentNode {
        child.apply {
            // The flag is only ever set to true here, never cleared, and the comparison uses the
            // post's rawAuthor field.
            if (author == getPostModel().rawAuthor) {
                byPostAuthor = true
            }
        }

        return child
    }
}
