/*
 * Tests of the comment tree screen and of the CommentTree model. describe turns a row into the
 * text a reader sees, rows pairs each laid-out row of post_details_recycler with that text, and
 * row picks one by text, so the assertions compare plain strings. actions waits until no
 * CommentActionsDialog is open, long-presses a row and returns the new dialog's view; the wait
 * before the press keeps single() from seeing a dialog left from the previous step. The first test
 * runs end to end from a feed tap, the second binds one CommentNodeItem by hand, and the third
 * checks the nodes parsed from a nested listing.
 */
package quavinor.phoenix.commenttree

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupieViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.CommentParsingTest.Companion.listing
import quavinor.phoenix.api.CommentParsingTest.Companion.parse
import quavinor.phoenix.api.CommentParsingTest.Companion.thing
import quavinor.phoenix.comment.CommentActivity
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.messenger.MessengerActivity
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.recycler.CommentNodeItem
import quavinor.phoenix.views.dialogs.CommentActionsDialog
import quavinor.phoenix.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommentTreeTest {

    /**
     * Logs out after every test so a login does not carry into the next one.
     */
    @After
    fun tearDown() = StandIn.logOut()

    /** A row as the user reads it: the load-more text, or the author and the comment. */
    private fun describe(row: View): String {
        // A row without a load_more_comments view is read as a plain TextView, as the "Comments"
        // header is; any other kind of row would fail the cast.
        val more = row.findViewById<TextView>(R.id.load_more_comments) ?: return (row as TextView).text.toString()
        // Comment rows also hold the load-more text, and a visible load_more view marks the row as
        // a load-more row; otherwise the username text already carries "by /u/", so rows read as
        // "by /u/bob: body".
        return if (more.visibility == View.VISIBLE) more.text.toString()
        else row.findViewById<TextView>(R.id.comment_username).text.toString() + ": " +
                row.findViewById<TextView>(R.id.comment_body).text.toString().trim()
    }

    /**
     * Only rows HomeScreen.laidOut returns for the recycler are described, so comments far down
     * the list are absent.
     */
    private fun rows(activity: CommentTreeActivity) =
            HomeScreen.laidOut(activity.findViewById(R.id.post_details_recycler)).map { it to describe(it) }

    /**
     * first throws NoSuchElementException when no laid-out row reads exactly as text.
     */
    private fun row(activity: CommentTreeActivity, text: String) = rows(activity).first { it.second == text }.first

    private fun actions(activity: CommentTreeActivity, text: String): View {
        waitFor { activity.supportFragmentManager.fragments.none { it is CommentActionsDialog } }
        row(activity, text).performLongClick()
        // The wait is for the dialog's view as well, because requireView below throws before the
        // view exists.
        waitFor { activity.supportFragmentManager.fragments.any { it is CommentActionsDialog && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<CommentActionsDialog>().single().requireView()
    }

    /** Tapping a post opens its comments as an expandable tree with load-more rows; a long press acts on a comment; an empty post says so. */
    @Test
    fun tappingAPostOpensItsCommentTree() {
        StandIn.logIn("alice")
        val main = HomeScreen.start()
        HomeScreen.row(main, "Coroutines explained in five minutes").performClick()
        // Builds the activity from the intent the post tap started and takes it through setup.
        val activity = Robolectric.buildActivity(CommentTreeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // More than one row means comments have arrived below the "Comments" header.
        waitFor { rows(activity).size > 1 }
        val expected = listOf("Comments", "by /u/bob: Great write-up, thanks!", "by /u/alice: Agreed, the scope part helped me.",
                "by /u/bob: Glad it helped, alice.", "Load 2 more comments", "by /u/carol: What about *flows*?",
                "by /u/alice: Bookmarked.", "Load 3 more comments")
        val shown = rows(activity).map { it.second }
        assertEquals(expected, shown.filter { it in expected }) // replies added by other tests may sit in between

        row(activity, "by /u/bob: Great write-up, thanks!").performClick() // collapses its replies
        // Collapsing bob's comment hides his replies but leaves carol's top-level comment in
        // place.
        assertFalse(rows(activity).any { it.second == "by /u/alice: Agreed, the scope part helped me." })
        assertTrue(rows(activity).any { it.second == "by /u/carol: What about *flows*?" })
        row(activity, "by /u/bob: Great write-up, thanks!").performClick()
        // Expanding again brings back the load-more row under bob's thread.
        assertTrue(rows(activity).any { it.second == "Load 2 more comments" })

        val carol = "by /u/carol: What about *flows*?"
        // One mark serves all four actions; each wait looks for its own request, so requests from
        // earlier steps do not satisfy later ones.
        var mark = StandIn.mark()
        actions(activity, carol).findViewById<View>(R.id.upvote).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/vote?id=t1_c4&dir=1") }
        actions(activity, carol).findViewById<View>(R.id.upvote).performClick() // upvoted: clears
        waitFor { StandIn.requestsSince(mark).contains("POST /api/vote?id=t1_c4&dir=0") }
        actions(activity, carol).findViewById<View>(R.id.save).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/save?id=t1_c4") }
        // A second save on the now saved comment is expected to send unsave.
        actions(activity, carol).findViewById<View>(R.id.save).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/unsave?id=t1_c4") }

        actions(activity, carol).findViewById<View>(R.id.reply).performClick()
        // nextStartedActivity returns the intent most recently started by the reply button.
        val reply = shadowOf(activity).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, reply.component!!.className)
        assertEquals("t1_c4", reply.getStringExtra("PARENT_KEY"))
        // The previous comment is passed as its raw body, markdown asterisks included.
        assertEquals("What about *flows*?", reply.getStringExtra(CommentActivity.PREVIOUS_COMMENT_KEY))
        actions(activity, carol).findViewById<View>(R.id.message).performClick()
        val message = shadowOf(activity).nextStartedActivity
        assertEquals(MessengerActivity::class.java.name, message.component!!.className)
        assertEquals("carol", message.getStringExtra("DESTINATION_KEY"))

        // The feed post f1 is opened through newIntent rather than by a tap; it is expected to
        // have no comments.
        val filler = HomeScreen.viewModel(main).posts.value!!.first { it.id == "f1" }
        val empty = Robolectric.buildActivity(CommentTreeActivity::class.java, CommentTreeActivity.newIntent(main, filler)).setup().get()
        waitFor { empty.findViewById<View>(R.id.no_comments_view).visibility == View.VISIBLE }
    }

    /** Tapping a row that collapsed its replies expands them again and hides its expand icon, as binding an expanded row does. */
    @Test
    fun expandingARowHidesItsExpandIcon() {
        // A one-comment tree with a single top-level node a; the item's click callback ignores its
        // arguments.
        val item = CommentNodeItem(CommentTree(parse(listing(thing("t1", """"id":"a","name":"t1_a","body":"top","edited":false""")))).comments.single()) { _, _ -> }
        ExpandableGroup(item) // attached expanded
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Inflated without a parent and then set as the content view so the row is attached to a
        // window before binding.
        val row = LayoutInflater.from(activity).inflate(R.layout.list_item_comment, null)
        activity.setContentView(row)
        item.bind(GroupieViewHolder(row), 0)
        repeat(2) { // collapse, then expand
            row.findViewById<View>(R.id.comment_background).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the icon's animation ends
        }
        // The expand icon is expected to be INVISIBLE, not GONE, after the second tap.
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.expand_comments).visibility)
    }

    /** The tree's nodes: nesting and depth, the values each row shows, load-more and continue-thread rows, indent and colour. */
    @Test
    fun treeNodesFromTheListing() {
        // Nesting: a holds b (which holds c), a more with count 1 and child m, and a more with
        // count 0 and no children; d is a second top-level comment.
        val tree = CommentTree(parse(listing(
                thing("t1", """"id":"a","name":"t1_a","author":"ann","body":"top","score":5,"likes":true,"saved":true,
                    "edited":false,"created_utc":1500000000,"subreddit":"kotlin","gildings":{"gid_1":1,"gid_2":2,"gid_3":3},"replies":""" + listing(
                        thing("t1", """"id":"b","name":"t1_b","body":"middle","score":-2,"likes":false,"edited":1500000060,"replies":""" + listing(
                                thing("t1", """"id":"c","name":"t1_c","body":"leaf","edited":false"""))),
                        thing("more", """"id":"m","name":"t1_m","count":1,"children":["m"]"""),
                        thing("more", """"id":"_","name":"t1__","count":0,"children":[]"""))),
                thing("t1", """"id":"d","name":"t1_d","body":"second","edited":false"""))))

        // Destructuring needs comments to hold at least two nodes and a to hold at least three
        // children, in listing order.
        val (a, d) = tree.comments
        val (b, more, thread) = a.children
        val c = b.children.single()
        // Both more rows sit at depth 1, the depth of a's other children.
        assertEquals(listOf(0, 1, 2, 1, 1, 0), listOf(a.depth, b.depth, c.depth, more.depth, thread.depth, d.depth))
        assertTrue(c.children.isEmpty() && d.children.isEmpty())

        // The gildings gid_1, gid_2 and gid_3 come back as silvers, golds and platinums of 1, 2
        // and 3.
        assertEquals(listOf("t1_a", "top", "by /u/ann", 5, 1, 2, 3), listOf(a.name, a.body, a.byline, a.score, a.silvers, a.golds, a.platinums))
        assertTrue(a.timeAgo.endsWith(" to /r/kotlin"))
        assertEquals(listOf(true, false, true), listOf(a.isUpvoted, a.isDownvoted, a.saved))
        // likes false makes b downvoted, not upvoted, and still voted.
        assertEquals(listOf(false, true, true), listOf(b.isUpvoted, b.isDownvoted, b.isVoted))
        // c has no likes field and counts as not voted.
        assertFalse(c.isVoted)
        // a, with edited false, is expected GONE, and b, with edited set to a time, VISIBLE.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(a.visibility, b.visibility))

        // Only the more with count 1 reports more replies; the empty more with count 0 does not.
        assertEquals(listOf(false, false, true, false), listOf(a.hasMoreReplies, b.hasMoreReplies, more.hasMoreReplies, thread.hasMoreReplies))
        assertEquals(1, more.moreCount)
        // Only the empty more is a placeholder, the row that continues the thread.
        assertEquals(listOf(false, false, true), listOf(a.placeholder, more.placeholder, thread.placeholder))

        // Indent starts at depth 2: b at depth 1 has 0 and c at depth 2 has 4dp.
        assertEquals(listOf(0, ViewUtils.dpToPx(4)), listOf(b.indent, c.indent))
        val context = RuntimeEnvironment.getApplication()
        // Colour by depth: 0 transparent, 1 colorPrimary, 2 primary_blue.
        assertEquals(listOf(R.color.transparent, R.color.colorPrimary, R.color.primary_blue).map { ContextCompat.getColor(context, it) },
                listOf(a.color, b.color, c.color))
    }
}
