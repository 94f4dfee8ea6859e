/*
 * Robolectric tests start MainActivity through HomeScreen.start, click the side navigation items
 * and check which fragment HomeScreen.fragment reports. The two private helpers go into each nav
 * entry's inner container and title views, so clicks and labels use the views a user touches. One
 * test logs in with StandIn and initialises WorkManager before the application's onCreate runs, so
 * the start can enqueue its worker. tearDown logs out and clears the WorkManager delegate, so
 * every test starts logged out and uninitialised. The back test idles the main looper between
 * steps because the home screen's tab changes run as posted main-thread work.
 */
package quavinor.phoenix.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.comments2.ProfileFragment
import quavinor.phoenix.home.HomeFragment
import quavinor.phoenix.messages.MessagesFragment
import quavinor.phoenix.messages.NewMessagesWorker
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.searchresults.SearchResultsFragment
import quavinor.phoenix.settings.SettingsFragment
import quavinor.phoenix.views.TabSelector
import quavinor.phoenix.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs after every test, including a failing one, so a session or WorkManager instance set up
     * by one test cannot carry into the next.
     */
    @After
    fun tearDown() {
        StandIn.logOut()
        // WorkManager.initialize throws if an instance already exists, so clearing the delegate
        // lets a later test call it again.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Each nav entry id wraps a view with id side_nav_item_container; enablement and clicks are
     * checked on that inner view, not on the outer entry.
     */
    private fun navItem(activity: MainActivity, id: Int): View = activity.findViewById<View>(id).findViewById(R.id.side_nav_item_container)

    private fun navTitle(activity: MainActivity, id: Int) =
            activity.findViewById<View>(id).findViewById<TextView>(R.id.side_nav_item_title).text.toString()

    /** The app starts on the home feed; the side navigation switches screens; messages and profile need a session. */
    @Test
    fun startsOnHomeFeedWithSideNavigation() {
        // Started without feed = false, so the home feed is expected to have rows.
        val activity = HomeScreen.start()
        assertTrue(HomeScreen.fragment(activity) is HomeFragment)
        assertTrue(HomeScreen.rows(activity).isNotEmpty())
        // With no session, messages and profile stay disabled and the login item offers to log in.
        assertFalse(navItem(activity, R.id.main_nav_messages).isEnabled)
        assertFalse(navItem(activity, R.id.main_nav_profile).isEnabled)
        assertEquals("Log in", navTitle(activity, R.id.main_nav_login))

        // Going to settings and back checks that navigation swaps the fragment in both directions.
        navItem(activity, R.id.main_nav_settings).performClick()
        assertTrue(HomeScreen.fragment(activity) is SettingsFragment)
        navItem(activity, R.id.main_nav_home).performClick()
        assertTrue(HomeScreen.fragment(activity) is HomeFragment)
    }

    /** Logged in: the start enqueues the new-message work, the notification's extra opens messages, the items unlock, and "Log out" ends the session. */
    @Test
    fun loggedInStartOpensMessagesFromTheNotificationAndLogsOut() {
        // The session must exist before onCreate runs again below, so the start sees a stored
        // login.
        StandIn.logIn("alice")
        val app = RuntimeEnvironment.getApplication() as PhoenixApplication
        // The executor runs each task on the calling thread, so the work enqueued by onCreate is
        // recorded before getWorkInfosByTag is queried.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        app.onCreate() // the start with a stored session
        // WorkManager tags every request with its worker's class name, so this counts the
        // NewMessagesWorker requests; exactly one is expected.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(NewMessagesWorker::class.java.name).get().size)

        val activity = HomeScreen.start(Intent(app, MainActivity::class.java).putExtra("INITIAL_FRAGMENT_KEY", "MESSAGES_FRAGMENT"), feed = false)
        assertTrue(HomeScreen.fragment(activity) is MessagesFragment)
        assertTrue(navItem(activity, R.id.main_nav_profile).isEnabled)
        assertEquals("Log out", navTitle(activity, R.id.main_nav_login))

        // Profile is enabled only with a session, and clicking it shows ProfileFragment.
        navItem(activity, R.id.main_nav_profile).performClick()
        assertTrue(HomeScreen.fragment(activity) is ProfileFragment)

        // With a session the login item logs out: it clears the account, returns home, resets the
        // label and disables messages, without finishing the activity.
        navItem(activity, R.id.main_nav_login).performClick()
        assertFalse(AccountHolder.accountManager.isLoggedIn)
        assertTrue(HomeScreen.fragment(activity) is HomeFragment)
        assertEquals("Log in", navTitle(activity, R.id.main_nav_login))
        assertFalse(navItem(activity, R.id.main_nav_messages).isEnabled)
        assertFalse(activity.isFinishing)
    }

    /** Back asks the home screen first: it closes the time-range tabs, then the search panel, and only then leaves. */
    @Test
    fun backClosesHomeLayersBeforeLeaving() {
        val activity = HomeScreen.start()
        val sortTabs = activity.findViewById<TabSelector>(R.id.sort_selector)
        val timeTabs = activity.findViewById<TabSelector>(R.id.time_selector)
        // Child 3 of the sort tabs is the one that asks for a time range, so selecting it shows
        // the time tabs.
        sortTabs.getChildAt(3).performClick() // "Top" asks for a time range
        // Idling a second of looper time lets posted and delayed main-thread work settle before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, timeTabs.visibility)
        // The first back is consumed by the home screen: the time tabs hide, the sort tabs return
        // and the activity stays open.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.isFinishing)
        assertTrue(timeTabs.visibility != View.VISIBLE && sortTabs.visibility == View.VISIBLE)

        // The home fragment is captured first because search results live in its child fragment
        // manager under SEARCH_RESULTS_FRAGMENT.
        val home = HomeScreen.fragment(activity)!!
        activity.findViewById<View>(R.id.search_button).performClick()
        // Fragment transactions commit asynchronously, so the test waits for the tag instead of
        // checking right after the click.
        waitFor { home.childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT") is SearchResultsFragment }
        activity.onBackPressed()
        waitFor { home.childFragmentManager.findFragmentByTag("SEARCH_RESULTS_FRAGMENT") == null }
        assertFalse(activity.isFinishing)

        // With no layer left open, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
