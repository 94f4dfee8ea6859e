/*
 * Tests of the rules beneath the feed: StandIn's front page parsed into Submission models,
 * parceling, word and NSFW filters with viewed posts, sort and time tabs, paging guards, and vote
 * and save behaviour through PostDetailsViewModel. feed starts StandIn, builds a
 * SubmissionListViewModel and waits for a first page of at least 25 posts, and post picks one
 * model by id. settle lets half a second pass so late answers are handled before a test checks
 * that some request was not sent. comments loads a post's tree through CommentRepositoryHolder and
 * waits until it arrives, and tearDown logs out after each test.
 */
package quavinor.phoenix.home

import android.os.Parcel
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.comment.CommentRepositoryHolder
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.api.query.SubmissionsModel
import quavinor.phoenix.comments.CommentTree
import quavinor.phoenix.comments.PostDetailsViewModel
import quavinor.phoenix.settings.PostWordFilters
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.views.TabSelector
import quavinor.phoenix.waitFor

/** The rules the feed, votes and saves rest on: listing to model, parcels, filters, paging, vote directions, saves. */
@RunWith(RobolectricTestRunner::class)
class SubmissionRulesTest {

    @After
    fun tearDown() = StandIn.logOut()

    /** The first page of the front page, through the feed's view model. */
    private fun feed(): SubmissionListViewModel {
        StandIn.start()
        val feed = SubmissionListViewModel()
        waitFor { (feed.posts.value?.size ?: 0) >= 25 }
        return feed
    }

    /**
     * single throws unless exactly one loaded post has that id.
     */
    private fun post(feed: SubmissionListViewModel, id: String): Submission = feed.posts.value!!.single { it.id == id }

    @Test
    fun listingChildrenBecomeModels() {
        val feed = feed()
        // Image, thumbnail and video URLs are expected to point at StandIn's server, so they are
        // built from its base URL.
        val base = StandIn.server.url()
        with(post(feed, "p2")) { // image post
            assertEquals(0, submissionType)
            assertEquals("t3_p2", name)
            assertEquals("Sunset over the harbour", title)
            assertEquals("bob", rawAuthor)
            assertEquals("pics", subreddit)
            assertEquals("i.redd.it", domain)
            assertEquals(base + "img/p2_thumb.png", thumbnail)
            assertEquals(base + "img/p2.png", url)
            assertEquals(base + "img/p2.png?width=640&s=abc", imageUrl) // "&amp;" unescaped
            assertNull(gifUrl)
            assertEquals("image", postType)
            assertTrue(comments >= 2)
            assertFalse(edited)
            assertFalse(isNsfw)
            assertNull(likes)
        }
        assertEquals(base + "img/p3.gif", post(feed, "p3").gifUrl)
        with(post(feed, "p4")) { // crosspost of a hosted video
            // A crosspost's hosted video lands in redditVideoUrl with its size, and videoUrl stays
            // null.
            assertEquals(base + "video/v4/DASH_480.mp4", redditVideoUrl)
            assertEquals(480, redditVideoHeight)
            assertEquals(854, redditVideoWidth)
            assertNull(videoUrl)
        }
        with(post(feed, "p8")) { // hosted video
            // A post's own hosted video is the reverse: videoUrl is set and redditVideoUrl is
            // null.
            assertEquals(base + "video/v8/DASH_360.mp4", videoUrl)
            assertTrue(isVideo)
            assertNull(redditVideoUrl)
        }
        with(post(feed, "p6")) { // awarded, edited link
            // Silvers, golds and platinums in that order.
            assertEquals(listOf(2, 1, 1), listOf(silvers, golds, platinums))
            assertTrue(edited)
            assertEquals(View.VISIBLE, visibility)
        }
        assertEquals("A short **text** post about coroutines.\n\n> structured concurrency", post(feed, "p1").body)
        assertTrue(post(feed, "p1").date > post(feed, "p6").date)
        assertTrue(post(feed, "p7").isNsfw)
    }

    @Test
    fun modelsSurviveAParcel() {
        val feed = feed()
        // Copies change hasSeen, likes and saved, so both values of those fields pass through the
        // parcel.
        for (model in listOf(post(feed, "p1"), post(feed, "p4").copy(hasSeen = true, likes = false, saved = true),
                post(feed, "p6").copy(hasSeen = false, likes = true))) {
            val parcel = Parcel.obtain()
            model.writeToParcel(parcel, 0)
            // The parcel is rewound before it is read back.
            parcel.setDataPosition(0)
            val back = SubmissionsModel.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            assertEquals(model, back)
            assertEquals(model.info, back.info)
        }
    }

    /** Word filters (any case) and the NSFW setting hide posts; a tapped post is recorded, dimmed, and stays dimmed while the setting is on. */
    @Test
    fun filtersAndViewedPosts() {
        StandIn.start()
        // The filter word is upper case but hides "Sunset over the harbour", so matching ignores
        // case.
        Prefs.putString("SETTINGS_WORD_FILTER_KEY", Gson().toJson(PostWordFilters(mutableListOf("HARBOUR"))))
        // With NSFW off, "Late night confession" is hidden as well.
        Prefs.putBoolean("SETTINGS_SHOW_NSFW_KEY", false)
        val activity = HomeScreen.start()
        val titles = HomeScreen.titles(activity)
        assertTrue("Kotlin docs" in titles)
        assertFalse("Sunset over the harbour" in titles)
        assertFalse("Late night confession" in titles)

        fun alpha() = HomeScreen.row(activity, "Cat jumps (gif)").findViewById<TextView>(R.id.post_title).alpha
        assertEquals(1f, alpha())
        HomeScreen.row(activity, "Cat jumps (gif)").performClick()
        // Tapping a post dims its title to 0.3.
        assertEquals(0.3f, alpha())
        settle() // the viewed id is written on an io thread
        HomeFeedTest.pullToRefresh(activity)
        waitFor { HomeScreen.rows(activity).isNotEmpty() }
        // The post stays dimmed after a refresh reloads the feed.
        assertEquals(0.3f, alpha())

        Prefs.putBoolean("SETTINGS_SHOW_VIEWED_POST_KEY", false)
        HomeFeedTest.pullToRefresh(activity)
        waitFor { HomeScreen.rows(activity).isNotEmpty() }
        // With the viewed-post setting off, the same post shows at full alpha.
        assertEquals(1f, alpha())
    }

    /** The time tabs ask for Top with a range; another sort goes back to a day's range, without asking for Top again. */
    @Test
    fun sortAndTimeTabs() {
        val activity = HomeScreen.start()
        val sortTabs = activity.findViewById<TabSelector>(R.id.sort_selector)
        val timeTabs = activity.findViewById<TabSelector>(R.id.time_selector)
        var mark = StandIn.mark()
        // Sort tab 3 is Top and time tab 2 is a week, giving sort=top&t=week.
        sortTabs.getChildAt(3).performClick()
        timeTabs.getChildAt(2).performClick()
        waitFor { StandIn.requestsSince(mark).any { it.startsWith("GET /top.json?sort=top&t=week&") } && HomeScreen.rows(activity).isNotEmpty() }
        settle()
        mark = StandIn.mark()
        // Rising goes back to t=day.
        sortTabs.getChildAt(2).performClick()
        waitFor { StandIn.requestsSince(mark).any { it.startsWith("GET /rising.json?sort=rising&t=day&") } && HomeScreen.rows(activity).isNotEmpty() }
        settle()
        // No Top request may follow the switch, even a late one, which settle gave time to appear.
        assertEquals(emptyList<String>(), StandIn.requestsSince(mark).filter { "/top.json" in it })
    }

    /**
     * A cursor inside the list pages with overlap, which is dropped; repeated, busy and empty cases
     * send nothing; a page that answers after the feed switched subreddit is dropped; names map to paths.
     */
    @Test
    fun pagingGuardsAndSubredditPaths() {
        val feed = feed()
        val first = feed.posts.value!!.map { it.id }
        var mark = StandIn.mark()
        feed.loadMorePosts("t3_" + first[4]) // the next page overlaps the 20 loaded after it
        feed.loadMorePosts("t3_" + first[24]) // a page is loading: ignored
        waitFor { feed.posts.value!!.size > 25 }
        val ids = feed.posts.value!!.map { it.id }
        // Trace: the cursor at index 4 leaves 20 loaded posts after it, so the next page of 25
        // adds 25 - 20 = 5, giving 30.
        assertEquals(30, ids.size)
        assertEquals(ids.distinct(), ids)
        assertEquals(first, ids.take(25))
        feed.loadMorePosts("t3_" + first[4]) // the same cursor again: ignored
        settle()
        // Only one distinct cursor was sent, so the busy call and the repeat sent nothing.
        assertEquals(listOf("after=t3_" + first[4]), StandIn.requestsSince(mark)
                .mapNotNull { Regex("after=[^&]+").find(it)?.value }.distinct())

        mark = StandIn.mark()
        feed.loadMorePosts("t3_" + ids.last())
        // The subreddit changes while the page after the last post is still loading; that page
        // must not reach the new feed.
        feed.setSubreddit("quietplace")
        waitFor { StandIn.requestsSince(mark).any { it.startsWith("GET /r/quietplace/hot.json?") } && feed.posts.value != null }
        settle()
        // quietplace has no posts, and nothing from the old feed's late page remains.
        assertEquals(emptyList<String>(), feed.posts.value!!.map { it.id })
        mark = StandIn.mark()
        feed.loadMorePosts("t3_p1") // nothing loaded: nothing to page
        settle()
        assertEquals(emptyList<String>(), StandIn.requestsSince(mark).filter { "hot.json" in it })

        // Display names map to paths: All to /r/all/ and Front Page to the root.
        for ((subreddit, path) in listOf("All" to "/r/all/", "Front Page" to "/")) {
            mark = StandIn.mark()
            feed.setSubreddit(subreddit)
            waitFor { StandIn.requestsSince(mark).any { it.startsWith("GET ${path}hot.json?") } }
        }
        feed.setSubreddit("nosuchplace")
        // An unknown subreddit ends in an error message instead of posts.
        waitFor { feed.errorMessage.value == "Could not load the posts" }
    }

    /** Lets answers still under way arrive and be handled. */
    private fun settle() {
        val end = System.currentTimeMillis() + 500
        // Polls until the clock passes the end time, keeping waitFor's handling of work in
        // progress.
        waitFor { System.currentTimeMillis() > end }
    }

    /** Up, down and clear for posts and comments: the direction sent and the change emitted; the vote reads back. */
    @Test
    fun voteDirections() {
        StandIn.logIn("alice")
        val feed = feed()
        // likes is reset to null so the sequence below starts from no vote.
        val post = post(feed, "p4").also { it.likes = null }
        val votes = PostDetailsViewModel()
        val changes = mutableListOf<VoteViewModel.VoteChange>()
        // observeForever collects every change without a lifecycle owner.
        votes.voteChange.observeForever { changes += it }
        fun vote(action: () -> Unit, request: String) {
            val mark = StandIn.mark()
            action()
            waitFor { StandIn.requestsSince(mark).contains(request) }
        }
        vote({ votes.upvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=1")
        vote({ votes.downvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=-1")
        assertFalse(post.isLiked)
        vote({ votes.upvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=1")
        // Upvoting an upvoted post clears the vote, sending dir=0.
        vote({ votes.upvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=0")
        assertFalse(post.hasVote)
        vote({ votes.downvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=-1")
        // After a refresh the reloaded p4 is expected to be disliked, matching the last vote sent.
        feed.refresh()
        waitFor { feed.posts.value?.any { it.id == "p4" } == true }
        assertTrue(post(feed, "p4").isDisliked)
        // The vote uses the earlier model, which still holds the downvote, so a second downvote
        // clears it.
        vote({ votes.downvoteSubmission(post, 3) }, "POST /api/vote?id=t3_p4&dir=0")
        val v = VoteViewModel.VoteChange.Vote.values().associateBy { it.name }
        // The six changes follow the requests above, each carrying the position 3 that was passed
        // in.
        assertEquals(listOf("UP", "DOWN", "UP", "NONE", "DOWN", "NONE").map { VoteViewModel.VoteChange(3, v.getValue(it)) }, changes)

        changes.clear()
        // carol's comment on p1 is expected to be t1_c4; liked is reset so the votes start from
        // none.
        val comment = comments("kotlin", "p1").first { it.author == "carol" }.also { it.liked = null }
        vote({ votes.upvoteComment(comment, 5) }, "POST /api/vote?id=t1_c4&dir=1")
        assertTrue(comment.isUpvoted)
        vote({ votes.downvoteComment(comment, 5) }, "POST /api/vote?id=t1_c4&dir=-1")
        assertTrue(comment.isDownvoted)
        vote({ votes.downvoteComment(comment, 5) }, "POST /api/vote?id=t1_c4&dir=0")
        assertFalse(comment.isVoted)
        assertEquals(listOf("UP", "DOWN", "NONE").map { VoteViewModel.VoteChange(5, v.getValue(it)) }, changes)
    }

    /** Save and unsave set the flag and say so; a failed request puts the flag back and says that. */
    @Test
    fun saveAndUnsave() {
        StandIn.logIn("alice")
        // saved is reset to false so the first toggle saves.
        val post = post(feed(), "p8").also { it.saved = false }
        val saves = PostDetailsViewModel()
        fun toggle(model: Submission, message: String) {
            saves.toggleSubmissionSave(model)
            // Success and failure messages both arrive through errorMessage, and the wait ends on
            // the expected one.
            waitFor { saves.errorMessage.value == message }
        }
        var mark = StandIn.mark()
        toggle(post, "Saved")
        assertTrue(post.saved)
        assertEquals(true, saves.saved.value)
        assertTrue(StandIn.requestsSince(mark).contains("POST /api/save?id=t3_p8"))
        toggle(post, "Removed from saved")
        assertFalse(post.saved)
        assertTrue(StandIn.requestsSince(mark).contains("POST /api/unsave?id=t3_p8"))

        // The copy carries the name t3_gone, whose requests are expected to fail.
        val gone = post.copy(name = "t3_gone")
        toggle(gone, "Could not save")
        // The failed save puts the flag back to false.
        assertFalse(gone.saved)
        gone.saved = true
        toggle(gone, "Could not remove from saved")
        // Starting from saved, a failed unsave leaves the flag true.
        assertTrue(gone.saved)

        val comment = comments("pics", "p2").first { it.author == "carol" }.also { it.saved = false }
        mark = StandIn.mark()
        saves.toggleCommentSave(comment)
        // The comment's saved flag is polled, since this path is checked through the flag and not
        // a message.
        waitFor { comment.saved }
        assertTrue(StandIn.requestsSince(mark).contains("POST /api/save?id=t1_c6"))
        saves.toggleCommentSave(comment)
        waitFor { !comment.saved }
        assertTrue(StandIn.requestsSince(mark).contains("POST /api/unsave?id=t1_c6"))
    }

    private fun comments(subreddit: String, postId: String): List<CommentTree.CommentNode> {
        var tree: CommentTree? = null
        // Every emission builds a new tree, and the wait ends on the first one.
        CommentRepositoryHolder.repository.getComments(subreddit, postId).subscribe { tree = CommentTree(it) }
        waitFor { tree != null }
        return tree!!.comments
    }
}
