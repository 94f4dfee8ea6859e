/*
 * Opens posts from the feed into PostDetailsFragment and checks what it shows and starts, with the
 * StandIn server recording requests. open waits for enough rows, taps a thumbnail and waits for
 * the details fragment; back returns to the feed and waits for its rows. The first test, logged
 * in, checks text, gilding counts, intents for comments, link, share and reply, and toggling save.
 * It also checks that a vote cast before opening details is still shown afterwards. The second
 * checks which single media view appears for each post type, and that save and comment are hidden
 * when logged out.
 */
package quavinor.phoenix.comments

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.comment.CommentActivity
import quavinor.phoenix.commenttree.CommentTreeActivity
import quavinor.phoenix.home.HomeFragment
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.waitFor

/** PostDetailsFragment, opened by tapping a post's thumbnail in the feed. */
@RunWith(RobolectricTestRunner::class)
class PostDetailsTest {

    /**
     * Logging out after each test matters only for the test that logged in, but does no harm to
     * the other.
     */
    @After
    fun tearDown() = StandIn.logOut()

    private fun open(main: MainActivity, title: String): View {
        // Waits for more than 25 laid-out rows, so titles beyond the first 25 rows can be found.
        waitFor { HomeScreen.rows(main).size > 25 }
        HomeScreen.row(main, title).findViewById<View>(R.id.post_thumbnail).performClick()
        waitFor { HomeScreen.fragment(main) is PostDetailsFragment }
        return HomeScreen.fragment(main)!!.requireView()
    }

    private fun back(main: MainActivity) {
        main.onBackPressed()
        // The feed must be both the current fragment and laid out with rows before the next
        // lookup.
        waitFor { HomeScreen.fragment(main) is HomeFragment && HomeScreen.rows(main).isNotEmpty() }
    }

    @Test
    fun detailsShowThePostAndItsActions() {
        // Logging in happens before the activity starts, so the feed and details show the
        // account-only controls.
        StandIn.logIn("alice")
        val main = HomeScreen.start()
        waitFor { HomeScreen.rows(main).size > 25 }
        fun vote(title: String, id: Int, request: String) {
            val mark = StandIn.mark()
            HomeScreen.row(main, title).findViewById<View>(id).performClick()
            // Waits for the matching request to arrive at the server instead of checking the UI.
            waitFor { StandIn.requestsSince(mark).any { it.startsWith(request) } }
        }
        // createdFromResId identifies which drawable resource an arrow currently shows.
        fun arrow(title: String, id: Int) = shadowOf(HomeScreen.row(main, title).findViewById<ImageView>(id).drawable).createdFromResId
        vote("Conference talk: Kotlin in production", R.id.post_upvote, "POST /api/vote?id=t3_p5&dir=1")
        // The details screen is compared against the view model's own Submission for p6, so score
        // and info come from the same data.
        val model = HomeScreen.viewModel(main).posts.value!!.single { it.id == "p6" }
        val view = open(main, "Kotlin docs")
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("Kotlin docs", text(R.id.post_details_title))
        assertEquals("${model.score} points", text(R.id.post_details_score))
        assertEquals(model.info, text(R.id.post_details_submission_info))
        // The gilding counts are listed in the order silver, gold, platinum.
        assertEquals(listOf("x2", "x1", "x1"), listOf(text(R.id.reddit_silver_text), text(R.id.reddit_gold_text), text(R.id.reddit_platinum_text)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.post_details_image).visibility) // a link shows its preview image

        view.findViewById<View>(R.id.post_details_comments).performClick()
        val comments = shadowOf(main).nextStartedActivity
        assertEquals(CommentTreeActivity::class.java.name, comments.component!!.className)
        // The comment tree receives the same Submission as a parcelable under MODEL_KEY.
        assertEquals(model, comments.getParcelableExtra<Submission>("MODEL_KEY"))
        view.findViewById<View>(R.id.post_details_link).performClick()
        assertEquals("https://kotlinlang.org/docs/", shadowOf(main).nextStartedActivity.dataString)
        view.findViewById<View>(R.id.post_details_share).performClick()
        // Share goes through a chooser, so the real share intent sits inside EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://kotlinlang.org/docs/", share.getStringExtra(Intent.EXTRA_TEXT))
        view.findViewById<View>(R.id.post_details_comment).performClick()
        val reply = shadowOf(main).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, reply.component!!.className)
        // The reply parent is the post id with a t3_ prefix.
        assertEquals("t3_p6", reply.getStringExtra("PARENT_KEY"))

        val save = view.findViewById<FloatingActionButton>(R.id.post_details_save)
        val mark = StandIn.mark()
        // One button toggles the state: the first tap saves and fills the icon, the second unsaves
        // and restores the outline.
        save.performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/save?id=t3_p6") }
        waitFor { shadowOf(save.drawable).createdFromResId == R.drawable.ic_save_filled_white }
        save.performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/unsave?id=t3_p6") }
        waitFor { shadowOf(save.drawable).createdFromResId == R.drawable.ic_save_border_white }
        back(main) // the feed comes back after a vote on it: the vote still shown, and another row can be voted on
        // The upvote from before opening details is still drawn after returning to the feed.
        assertEquals(R.drawable.ic_arrow_up_white, arrow("Conference talk: Kotlin in production", R.id.post_upvote))
        vote("Kotlin docs", R.id.post_downvote, "POST /api/vote?id=t3_p6&dir=-1")
        assertEquals(R.drawable.ic_arrow_down_white, arrow("Kotlin docs", R.id.post_downvote))
    }

    /** The media view shows one kind per post: text, image, hosted video, crossposted (site) video; save and comment need a session. */
    @Test
    fun mediaByTypeAndLoggedOutButtons() {
        // Never logged in, so the save and comment buttons should be hidden.
        val main = HomeScreen.start()
        val base = StandIn.server.url()
        val kinds = listOf(R.id.post_details_body, R.id.post_details_image, R.id.post_details_video, R.id.post_details_webview)
        // single fails unless exactly one of the four media views is visible.
        fun kind(view: View) = kinds.single { view.findViewById<View>(it).visibility == View.VISIBLE }

        val text = open(main, "Coroutines explained in five minutes")
        assertEquals(R.id.post_details_body, kind(text))
        assertEquals(View.GONE, text.findViewById<View>(R.id.post_details_save).visibility)
        assertEquals(View.GONE, text.findViewById<View>(R.id.post_details_comment).visibility)
        back(main)
        assertEquals(R.id.post_details_image, kind(open(main, "Sunset over the harbour")))
        back(main)
        val video = open(main, "My app's new animation")
        assertEquals(R.id.post_details_video, kind(video))
        // Both video URLs are built on the StandIn server's own base URL; a hosted video goes to
        // the VideoView.
        assertEquals(base + "video/v8/DASH_360.mp4", shadowOf(video.findViewById<VideoView>(R.id.post_details_video)).videoURIString)
        back(main)
        val site = open(main, "Layout inspector demo (crosspost)")
        assertEquals(R.id.post_details_webview, kind(site))
        // A crossposted video loads in the WebView instead of the VideoView.
        assertEquals(base + "video/v4/DASH_480.mp4", shadowOf(site.findViewById<WebView>(R.id.post_details_webview)).lastLoadedUrl)
    }
}
