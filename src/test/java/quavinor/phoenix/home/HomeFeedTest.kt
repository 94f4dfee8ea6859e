/*
 * Robolectric tests that drive MainActivity's home feed through the HomeScreen helpers and check
 * the requests StandIn records, plus tests that exercise SearchResultsViewModel and the action
 * dialogs without the feed. Most steps take a StandIn.mark() before an action and poll
 * requestsSince through sent, so only requests made after the mark count. results and names read
 * the search panel, the child fragment tagged SEARCH_RESULTS_FRAGMENT, and the private actions
 * helper opens a post's action dialog by long press. pullToRefresh sits in the companion so
 * SubmissionRulesTest can call it too, and tearDown logs out after each test.
 */
package quavinor.phoenix.home

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.search.SearchRepository
import quavinor.phoenix.api.search.SearchService
import quavinor.phoenix.api.search.SubredditSearchResponse
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.messenger.MessengerActivity
import quavinor.phoenix.searchresults.SearchResultsViewModel
import quavinor.phoenix.views.TabSelector
import quavinor.phoenix.views.dialogs.CommentActionsDialog
import quavinor.phoenix.views.dialogs.MessageActionsDialog
import quavinor.phoenix.views.dialogs.PostActionsDialog
import quavinor.phoenix.waitFor
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/** The home feed, subreddit search, the sidebar, votes and post actions, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    @After
    fun tearDown() = StandIn.logOut()

    /**
     * Matches by prefix, so any query parameters after the given text are accepted.
     */
    private fun sent(mark: Int, request: String) = waitFor { StandIn.requestsSince(mark).any { it.startsWith(request) } }

    /** Front page, All from the spinner, the New sort, the next page at the bottom, pull to refresh. */
    @Test
    fun feedPagesSwitchesSubredditAndSortAndRefreshes() {
        // The count of requests already recorded is passed as the mark, so only requests from this
        // activity count.
        val mark = StandIn.start().requests().size
        val activity = HomeScreen.start()
        assertEquals("Kotlin docs", HomeScreen.titles(activity).first())
        assertFalse(HomeScreen.row(activity, "Kotlin docs").findViewById<View>(R.id.post_upvote).isEnabled) // logged out
        // More than 25 rows means the page after the first one of 25 has arrived.
        waitFor { HomeScreen.rows(activity).size > 25 }
        // The next page's cursor is a post name, which begins with t3_.
        sent(mark, "GET /hot.json?sort=hot&t=day&after=t3_")

        // Spinner index 1 is All, and false turns off the selection animation.
        HomeScreen.spinner(activity).setSelection(1, false)
        // A new subreddit starts from an empty cursor with a page size of 25.
        sent(mark, "GET /r/all/hot.json?sort=hot&t=day&after=&limit=25")
        // Sort tab 1 is New; the subreddit stays All.
        activity.findViewById<TabSelector>(R.id.sort_selector).getChildAt(1).performClick()
        sent(mark, "GET /r/all/new.json?sort=new&t=day&after=&limit=25")
        waitFor { HomeScreen.titles(activity).firstOrNull() == "Coroutines explained in five minutes" }

        val refreshMark = StandIn.mark()
        pullToRefresh(activity)
        // A refresh repeats the current subreddit and sort from an empty cursor.
        sent(refreshMark, "GET /r/all/new.json?sort=new&t=day&after=&limit=25")
        // pullToRefresh turned the indicator on, and the test expects it off once the refresh is
        // done.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing)
    }

    /** The search panel, its empty-query snackbar, search from three letters or the search key, a pick switches the feed. */
    @Test
    fun searchFindsSubredditsAndAPickSwitchesTheFeed() {
        val activity = HomeScreen.start()
        val home = HomeScreen.fragment(activity)!!
        activity.findViewById<View>(R.id.search_button).performClick()
        waitFor { home.childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT")?.view != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_container).visibility)
        // Sending with an empty query shows the snackbar checked below.
        activity.findViewById<View>(R.id.send_button).performClick()
        assertTrue(HomeScreen.snackbarShown(home.requireView(), "Type a subreddit to search for"))

        val edit = activity.findViewById<EditText>(R.id.search_edit_text)
        val mark = StandIn.mark()
        edit.setText("an")
        // Two letters search only through the search key, which is why the editor action is fired
        // here.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { names(activity).contains("/r/androiddev/") }
        // Five letters search as typed, with no key press.
        edit.setText("quiet")
        waitFor { names(activity) == listOf("/r/quietplace/") }
        // distinct collapses repeats of the same request; exactly these two queries were sent, in
        // this order.
        assertEquals(listOf("GET /subreddits/search/.json?q=an", "GET /subreddits/search/.json?q=quiet"),
                StandIn.requestsSince(mark).filter { it.contains("search") }.distinct())

        results(activity).single().performClick()
        sent(mark, "GET /r/quietplace/hot.json")
        // quietplace has no posts, so the no-content view shows in place of the list.
        waitFor { activity.findViewById<View>(R.id.home_no_content_found).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_post_recycler).visibility)
        waitFor { home.childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT") == null }
        val spinner = HomeScreen.spinner(activity)
        // The spinner is measured and laid out by hand before its selection is read.
        spinner.measure(0, 0); spinner.layout(0, 0, 600, 100)
        assertEquals("quietplace", spinner.selectedItem)
    }

    /** The sidebar of the subreddit chosen among the subscribed ones. */
    @Test
    fun sidebarDescribesTheChosenSubreddit() {
        StandIn.logIn("alice")
        val activity = HomeScreen.start()
        val spinner = HomeScreen.spinner(activity)
        // Six entries: Front Page, All, then the four subscriptions.
        waitFor { spinner.count == 6 }
        assertEquals(listOf("Front Page", "All", "Androiddev", "Kotlin", "Latenight", "Pics"),
                (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        // Index 4 is Latenight, which the sidebar shows in lower case with a NSFW suffix.
        spinner.setSelection(4, false)
        val name = activity.findViewById<TextView>(R.id.sidebar_name)
        waitFor { name.text.toString() == "latenight - NSFW" }
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Late night talk", text(R.id.sidebar_title))
        assertEquals("Created on 1450000000", text(R.id.sidebar_created))
        assertEquals("Total subscribers - 900", text(R.id.sidebar_subscriber_count))
        assertEquals("Active users - 3", text(R.id.sidebar_active_user_count))
        assertEquals("Adults only", text(R.id.sidebar_description))

        spinner.setSelection(3, false)
        waitFor { name.text.toString() == "kotlin" }
        assertEquals("Discussion about the Kotlin language", text(R.id.sidebar_description))
    }

    /** Up, down and clearing a vote on a post; the row shows the state and the stand-in gets each vote. */
    @Test
    fun votesOnAPostAreShownAndSent() {
        StandIn.logIn("alice")
        val activity = HomeScreen.start()
        waitFor { HomeScreen.rows(activity).size > 25 } // the second page is in: rows are rebound no more
        // Each step lays the feed out again first, as the next frame would.
        fun row() = HomeScreen.row(activity, "Conference talk: Kotlin in production")
        // Compares the resource id the arrow's drawable was created from, not the drawable itself.
        fun arrow(id: Int) = shadowOf(row().findViewById<ImageView>(id).drawable).createdFromResId
        fun background(id: Int) = row().findViewById<View>(id).visibility
        assertTrue(row().findViewById<View>(R.id.post_upvote).isEnabled)

        var mark = StandIn.mark()
        row().findViewById<View>(R.id.post_upvote).performClick()
        sent(mark, "POST /api/vote?id=t3_p5&dir=1")
        // After an upvote the upvote background shows and the arrow turns white.
        assertEquals(View.VISIBLE, background(R.id.post_upvote_background))
        assertEquals(R.drawable.ic_arrow_up_white, arrow(R.id.post_upvote))

        mark = StandIn.mark()
        row().findViewById<View>(R.id.post_downvote).performClick()
        sent(mark, "POST /api/vote?id=t3_p5&dir=-1")
        assertEquals(View.VISIBLE, background(R.id.post_downvote_background))
        assertEquals(R.drawable.ic_arrow_down_white, arrow(R.id.post_downvote))
        // Downvoting an upvoted post sends -1 and turns the upvote arrow back to dark.
        assertEquals(R.drawable.ic_arrow_up_dark, arrow(R.id.post_upvote))

        mark = StandIn.mark()
        row().findViewById<View>(R.id.post_downvote).performClick()
        // Pressing down on a downvoted post clears the vote with dir=0 and hides both backgrounds.
        sent(mark, "POST /api/vote?id=t3_p5&dir=0")
        assertEquals(View.INVISIBLE, background(R.id.post_upvote_background))
        assertEquals(View.INVISIBLE, background(R.id.post_downvote_background))
        assertEquals(R.drawable.ic_arrow_down_dark, arrow(R.id.post_downvote))
    }

    /** A long press offers save / unsave (with their messages) and a message to the author. */
    @Test
    fun longPressSavesUnsavesAndMessagesTheAuthor() {
        StandIn.logIn("alice")
        val activity = HomeScreen.start()
        val home = HomeScreen.fragment(activity)!!
        waitFor { HomeScreen.rows(activity).size > 25 }
        val row = HomeScreen.row(activity, "Kotlin docs")

        var mark = StandIn.mark()
        var dialog = actions(activity, row)
        // The label follows the saved state: Save here, Unsave after the save went through.
        assertEquals("Save", dialog.requireView().findViewById<TextView>(R.id.save_text).text.toString())
        val log = StandIn.networkLog()
        dialog.requireView().findViewById<View>(R.id.save).performClick()
        sent(mark, "POST /api/save?id=t3_p6")
        assertTrue(log.any { it.contains("/api/save") } && log.none { it.contains("Bearer") }) // the request, not its token
        assertTrue(HomeScreen.snackbarShown(home.requireView(), "Saved"))

        mark = StandIn.mark()
        dialog = actions(activity, row)
        assertEquals("Unsave", dialog.requireView().findViewById<TextView>(R.id.save_text).text.toString())
        dialog.requireView().findViewById<View>(R.id.save).performClick()
        sent(mark, "POST /api/unsave?id=t3_p6")
        assertTrue(HomeScreen.snackbarShown(home.requireView(), "Removed from saved"))

        actions(activity, row).requireView().findViewById<View>(R.id.message).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MessengerActivity::class.java.name, intent.component!!.className)
        assertEquals("carol", intent.getStringExtra("DESTINATION_KEY"))
    }

    /** An action dialog that the framework recreates has lost its listener, so it closes rather than fail on a tap. */
    @Test
    fun actionDialogsRecreatedWithoutTheirListenerClose() {
        // One proxy implements all three listener interfaces and returns null from every call.
        val none = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PostActionsDialog.PostActionsListener::class.java,
                CommentActionsDialog.Listener::class.java, MessageActionsDialog.Listener::class.java)) { _, _, _ -> null }
        // Each dialog is shown in a fresh host activity that is then recreated; filter keeps only
        // the dialogs still found under their tag afterwards.
        val stayed = listOf(PostActionsDialog.PostActionsFactory().newInstance(false, none as PostActionsDialog.PostActionsListener),
                CommentActionsDialog.Factory().newInstance(false, false, null, none as CommentActionsDialog.Listener),
                MessageActionsDialog.Factory().newInstance(true, none as MessageActionsDialog.Listener)).filter { dialog ->
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
            dialog.show(host.get().supportFragmentManager, "DIALOG_TAG")
            shadowOf(Looper.getMainLooper()).idle()
            host.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            host.get().supportFragmentManager.findFragmentByTag("DIALOG_TAG") != null
        }
        // Mapping to class names makes a failure name the dialog that stayed open.
        assertEquals(emptyList<String>(), stayed.map { it.javaClass.simpleName })
    }

    /** Only the newest search's answer is shown: an older one that answers after it is dropped. */
    @Test
    fun anOlderSearchAnsweringLateIsDropped() {
        val answers = mutableMapOf<String, PublishSubject<SubredditSearchResponse>>()
        val service = object : SearchService {
            // Each query gets its own subject, kept by query, so the test decides when and in
            // which order each one answers.
            override fun oauthSubredditSearch(query: String) = PublishSubject.create<SubredditSearchResponse>().also { answers[query] = it }
        }
        // Immediate schedulers deliver an answer on the thread that calls onNext.
        val search = SearchResultsViewModel(SearchRepository(service, Schedulers.immediate(), Schedulers.immediate()))
        search.search("kot")
        search.search("kotlin")
        fun answer(query: String, name: String) = answers.getValue(query).onNext(Gson().fromJson(
                """{"data":{"children":[{"data":{"display_name":"$name"}}]}}""", SubredditSearchResponse::class.java))
        answer("kotlin", "Kotlin")
        // The older query "kot" answers after "kotlin", and its Kotatsu result must not replace
        // Kotlin.
        answer("kot", "Kotatsu")
        assertEquals(listOf("Kotlin"), search.liveResults.value!!.map { it.displayName })
    }

    private fun actions(activity: MainActivity, row: View): PostActionsDialog {
        waitFor { activity.supportFragmentManager.fragments.none { it is PostActionsDialog } }
        row.performLongClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is PostActionsDialog && it.view != null } }
        // Returns the dialog itself, so callers use requireView to reach its buttons.
        return activity.supportFragmentManager.fragments.filterIsInstance<PostActionsDialog>().single()
    }

    /** The rows of the search panel's results (the whole row takes the tap). */
    private fun results(activity: MainActivity): List<View> {
        // While the panel has no view the result is an empty list, so names can be polled before
        // the panel opens.
        val panel = HomeScreen.fragment(activity)!!.childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT")?.view
                ?: return emptyList()
        return HomeScreen.laidOut(panel.findViewById<RecyclerView>(R.id.search_results_list))
    }

    private fun names(activity: MainActivity) =
            results(activity).map { it.findViewById<TextView>(R.id.search_subreddit_name).text.toString() }

    companion object {
        /** What the swipe gesture does: SwipeRefreshLayout tells its listener. */
        fun pullToRefresh(activity: MainActivity) {
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
            // The listener is read from the private mListener field by reflection;
            // getDeclaredField throws NoSuchFieldException if the field is absent.
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            // The indicator is turned on first, as the gesture would, so the test can check that
            // the refresh turns it off.
            swipe.isRefreshing = true
            (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
    }
}
