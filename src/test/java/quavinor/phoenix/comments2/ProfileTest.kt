/*
 * Robolectric tests of the profile screen. openProfile logs a user into StandIn, starts the home
 * screen without its feed, taps the profile entry of the side navigation and keeps the
 * ProfileFragment that then fills the main container. The main test reads karma, account date and
 * trophies, then walks the Comments, Posts and Saved tabs in that order. After each action it
 * checks the requests StandIn recorded since a mark, and it expects the Saved tab to list the
 * comment saved earlier in the same test. A separate test drives CommentsViewModel directly with a
 * hand-written UserService, and tearDown logs out after every test.
 */
package quavinor.phoenix.comments2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.query.Listing
import quavinor.phoenix.api.user.UserRepository
import quavinor.phoenix.api.user.UserService
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.TabSelector
import quavinor.phoenix.waitFor
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

/** The profile screen with karma, trophies and its three tabs. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Set only by openProfile; text and list read them, so a test must call openProfile before
     * using those helpers.
     */
    private lateinit var main: MainActivity
    private lateinit var profile: ProfileFragment

    @After
    fun tearDown() = StandIn.logOut()

    private fun openProfile(user: String) {
        StandIn.logIn(user)
        main = HomeScreen.start(feed = false)
        // The click goes to the side_nav_item_container inside the profile nav item rather than to
        // the item itself.
        main.findViewById<View>(R.id.main_nav_profile).findViewById<View>(R.id.side_nav_item_container).performClick()
        // The cast throws ClassCastException if the tap did not leave a ProfileFragment in the
        // main container.
        profile = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ProfileFragment
    }

    /**
     * requireView throws while the fragment has no view, so this only works after openProfile has
     * shown the profile.
     */
    private fun text(id: Int) = profile.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Hands the tab's fragment class to HomeScreen.tabList and gets back the RecyclerView that tab
     * shows.
     */
    private fun list(type: Class<*>) = HomeScreen.tabList(main, profile, type)

    private fun relayout(rv: RecyclerView) = HomeScreen.relayout(rv)

    /**
     * Only attached children are returned, so an item that was never laid out cannot be found
     * until the list is laid out again.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    /**
     * Matches the exact text of the view with that id; first throws NoSuchElementException when no
     * attached row has it.
     */
    private fun RecyclerView.row(id: Int, text: String) = rows().first { it.findViewById<TextView>(id)?.text?.toString() == text }

    @Test
    fun profileShowsKarmaTrophiesAndTabsWithActions() {
        openProfile("alice")
        // The profile loads asynchronously, so the test polls for link karma before reading the
        // other fields at once.
        waitFor { text(R.id.profile_link_karma) == "1234 link karma" }
        assertEquals("5678 comment karma", text(R.id.profile_comment_karma))
        // The pattern fixes the month and year but accepts any weekday, two-digit day and time.
        assertTrue(text(R.id.profile_created_utc).matches(Regex("Account created \\w+ \\d\\d Jul 2017 \\d\\d:\\d\\d")))
        waitFor { profile.requireView().findViewById<LinearLayout>(R.id.profile_trophy_container).childCount == 2 }
        assertEquals(View.VISIBLE, profile.requireView().findViewById<View>(R.id.profile_trophy_wrapper).visibility)

        val tabs = profile.requireView().findViewById<TabSelector>(R.id.profile_tab_layout)
        assertEquals(listOf("Comments", "Posts", "Saved"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })

        // Comments tab: save one through its actions.
        val comments = list(CommentsFragment::class.java)
        // Requests recorded after this mark come only from the save below.
        var mark = StandIn.mark()
        comments.row(R.id.comment_body, "Bookmarked.").findViewById<View>(R.id.comment_background).performLongClick()
        // Idling the main looper lets the dialog opened by the long press attach, so it can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        (main.supportFragmentManager.findFragmentByTag("DIALOG_TAG") as DialogFragment).requireView().findViewById<View>(R.id.save).performClick()
        waitFor { StandIn.requestsSince(mark).contains("POST /api/save?id=t1_c5") }
        comments.adapter!!.notifyDataSetChanged() // rows bound again keep their divider's margin
        relayout(comments)
        assertEquals(ViewUtils.dpToPx(6), (comments.getChildAt(0).findViewById<View>(R.id.comment_divider).layoutParams as ViewGroup.MarginLayoutParams).marginStart)

        // Posts tab: pages past the first 25, and votes.
        tabs.getChildAt(1).performClick()
        val posts = list(PostsFragment::class.java)
        // More than 25 items means a page after the first one of 25 has arrived.
        waitFor { posts.adapter!!.itemCount > 25 }
        // A mark of 0 covers every request recorded since StandIn started, not just those after
        // this tab opened.
        assertTrue(StandIn.requestsSince(0).any { it.startsWith("GET /user/alice/submitted/.json?") })
        relayout(posts)
        mark = StandIn.mark()
        posts.row(R.id.post_title, "Question: RecyclerView paging?").findViewById<View>(R.id.post_upvote).performClick()
        // The vote may list its parameters in any order; only the post name and dir=1 must appear.
        waitFor { StandIn.requestsSince(mark).any { it.startsWith("POST /api/vote") && it.contains("t3_p9") && it.contains("dir=1") } }

        // Saved tab lists what was saved.
        tabs.getChildAt(2).performClick()
        val saved = list(SavedFragment::class.java)
        // Relaying out inside the poll lets rows bound after the Saved page arrives be seen.
        waitFor { relayout(saved); saved.rows().any { it.findViewById<TextView>(R.id.comment_body)?.text?.toString() == "Bookmarked." } }
    }

    /** A comments page that failed to load is asked for again when the list's bottom is reached again. */
    @Test
    fun aFailedCommentsPageIsAskedForAgain() {
        // Records the after cursor of each call, in order.
        val asked = mutableListOf<String?>()
        val service = object : UserService {
            override fun oauthGetSubmissionsForUser(userpath: String, submissionType: String, after: String?, pageSize: String): Observable<Listing> {
                asked.add(after)
                // Only the second call fails; the first and third each return a one-comment
                // listing.
                if (asked.size == 2) return Observable.error(IOException("offline"))
                return Observable.just(Gson().fromJson("""{"data":{"children":[{"kind":"t1","data":{"id":"c${asked.size}","name":"t1_c${asked.size}"}}]}}""", Listing::class.java))
            }
        }
        // Immediate schedulers run each load on the calling thread, so every call below completes
        // before the next line.
        val comments = CommentsViewModel("alice", UserRepository(service, Schedulers.immediate(), Schedulers.immediate()))
        comments.loadMore("t1_c1")
        comments.loadMore("t1_c1")
        // Trace: the first page asks with "" and returns c1, the first loadMore fails, and the
        // second asks again with the same cursor t1_c1 and returns c3.
        assertEquals(listOf("", "t1_c1", "t1_c1"), asked)
        // Two comments, c1 and c3, remain; the failed page added none.
        assertEquals(2, comments.getComments().value!!.size)
    }

    @Test
    fun noTrophiesHidesTheStrip() {
        openProfile("bob")
        waitFor { text(R.id.profile_link_karma) == "42 link karma" }
        // For bob the test expects the trophy wrapper to be GONE once his karma has loaded.
        waitFor { profile.requireView().findViewById<View>(R.id.profile_trophy_wrapper).visibility == View.GONE }
    }
}
