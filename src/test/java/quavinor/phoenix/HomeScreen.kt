/*
 * Drives the app's home screen from Robolectric tests. start brings up the StandIn server,
 * disables the what's-new dialog and launches MainActivity. The other helpers reach into the
 * running activity: its fragment, action-bar spinner, view model and feed rows. Rows exist only
 * after a layout pass, so every row lookup first measures and lays out the RecyclerView on a very
 * tall canvas. snackbarShown advances the main looper's clock until the text appears.
 */
package quavinor.phoenix

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.home.SubmissionListViewModel
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.util.Prefs
import java.time.Duration

/** The app's main screen as a test drives it: started as the launcher starts it, its feed rows and snackbars. */
object HomeScreen {

    /** Starts MainActivity (the what's-new dialog off) and, when [feed], waits for the first page of posts. */
    fun start(intent: Intent? = null, feed: Boolean = true): MainActivity {
        // The server must exist before the activity builds its repositories, because they keep the
        // base URL set when the server starts.
        StandIn.start()
        Prefs.putBoolean("SETTINGS_SHOW_WHATS_NEW_KEY", false)
        // setup() takes the activity through create, start and resume, so its views and first
        // fragment exist when this returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // rows lays the recycler out on every poll, so this returns only once at least one post
        // row has been drawn.
        if (feed) waitFor { rows(activity).isNotEmpty() }
        return activity
    }

    fun fragment(activity: MainActivity): Fragment? =
            activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    fun spinner(activity: MainActivity): Spinner =
            activity.supportActionBar!!.customView.findViewById(R.id.actionbar_subreddit_spinner)

    /**
     * ViewModelProviders scoped to the current fragment returns the same instance the fragment
     * uses, so tests read the posts it holds; the !! fails if no fragment is in the container yet.
     */
    fun viewModel(activity: MainActivity): SubmissionListViewModel =
            ViewModelProviders.of(fragment(activity)!!).get(SubmissionListViewModel::class.java)

    /** Lays the feed out tall enough for every row (reaching its bottom, as scrolling does) and returns the rows. */
    fun rows(activity: MainActivity): List<View> = laidOut(activity.findViewById(R.id.home_post_recycler))

    fun laidOut(recycler: RecyclerView): List<View> {
        // The width is fixed at 1080 px and the height may grow to 30000 px, so the RecyclerView
        // lays out every row that fits in that height, not just one screen's worth.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.AT_MOST))
        recycler.layout(0, 0, 1080, 30000)
        // Only children that were laid out are returned; a row below 30000 px would not appear.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The list of [host]'s tab page of [type], laid out once it has rows. */
    fun tabList(activity: MainActivity, host: Fragment, type: Class<*>): RecyclerView {
        val root = activity.window.decorView
        // The whole window is laid out at 1080x1920 so that the host's tab pages have views before
        // one of them is looked up.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // single throws if no tab page, or more than one, has exactly this class.
        val page = host.childFragmentManager.fragments.single { it.javaClass == type }
        val rv = page.requireView().findViewById<RecyclerView>(R.id.simple_refresh_recycler)
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        return rv.also { relayout(it) }
    }

    /**
     * A measure spec of 0 is UNSPECIFIED with size 0; the list is then laid out 60000 px tall so
     * that its rows are created.
     */
    fun relayout(rv: RecyclerView) {
        rv.measure(0, 0)
        rv.layout(0, 0, 1080, 60000)
    }

    fun titles(activity: MainActivity): List<String> =
            rows(activity).map { it.findViewById<TextView>(R.id.post_title).text.toString() }

    /**
     * first throws NoSuchElementException when no laid-out row has this title.
     */
    fun row(activity: MainActivity, title: String): View =
            rows(activity).first { it.findViewById<TextView>(R.id.post_title).text.toString() == title }

    /** Runs the main looper in 100 ms steps of its clock until a snackbar with [text] is shown under [root]. */
    fun snackbarShown(root: View, text: String): Boolean {
        // That is at most 50 steps of 100 ms, about five seconds of looper time, before the method
        // gives up and returns false.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (texts(root, R.id.snackbar_text).contains(text)) return true
        }
        return false
    }

    /**
     * Walks the view tree depth-first and collects the text of every TextView that carries this
     * id, at any depth.
     */
    private fun texts(view: View, id: Int): List<String> =
            (if (view.id == id && view is TextView) listOf(view.text.toString()) else emptyList()) +
                    (if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) } else emptyList())
}
