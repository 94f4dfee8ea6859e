/*
 * Starts the StandIn server and MainActivity, waits for the feed adapter to hold posts, then
 * prints the action-bar spinner's entries and every laid-out post title.
 */
package quavinor.phoenix

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import quavinor.phoenix.main.MainActivity

/**
 * The start command (README): the API stand-in, then the app in its host, Robolectric, pointed at
 * it; prints what the home screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandIn.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.home_post_recycler)
        waitFor { (recycler.adapter?.itemCount ?: 0) > 0 }
        // An unspecified measure followed by a 20000 px tall layout makes the recycler create
        // enough rows to print.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 20000)
        val spinner = activity.supportActionBar!!.customView.findViewById<Spinner>(R.id.actionbar_subreddit_spinner)
        println("Action bar: " + (0 until spinner.count).joinToString(", ") { spinner.getItemAtPosition(it).toString() } +
                " (selected: " + spinner.selectedItem + ")")
        println("Posts:")
        for (i in 0 until recycler.childCount) {
            // The safe call prints null for a child that has no post_title view.
            println("  " + recycler.getChildAt(i).findViewById<TextView>(R.id.post_title)?.text)
        }
    }
}
