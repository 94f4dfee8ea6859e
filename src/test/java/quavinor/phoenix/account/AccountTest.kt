/*
 * Checks account flows against the StandIn server. The login test follows the app's browser intent
 * by fetching the authorize page, resolves its redirect back to MainActivity, and checks the
 * stored session and the navigation drawer. The retry test sets bad tokens and reads the server's
 * request log to check that a rejected call triggers exactly one token refresh and one retry.
 * WorkManager is set up with an inline executor before each test and torn down after it.
 */
package quavinor.phoenix.account

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.api.account.AccountRepositoryProvider
import quavinor.phoenix.api.account.IdentityDto
import quavinor.phoenix.api.user.UserRepository
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.waitFor

/** Log in through the browser redirect, log out, and the Authorization header's retry. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        StandIn.start()
        // An executor that runs each task on the calling thread makes queued work finish
        // synchronously during the test.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor { it.run() }.build())
    }

    @After
    fun tearDown() {
        StandIn.logOut()
        // Work is cancelled and pruned, and the delegate cleared, so the next test's
        // WorkManager.initialize does not find an instance already set up.
        WorkManager.getInstance().cancelAllWork().result.get()
        WorkManager.getInstance().pruneWork().result.get()
        WorkManagerImpl.setDelegate(null)
    }

    private fun MainActivity.navItem(id: Int): View = findViewById<View>(id).findViewById(R.id.side_nav_item_container)

    @Test
    fun logInThroughRedirectThenLogOut() {
        // feed = false: the test never waits for posts, only for the login entry.
        val start = HomeScreen.start(feed = false)
        start.navItem(R.id.main_nav_login).performClick()
        // Tapping login starts a VIEW intent for the browser and finishes the calling activity.
        val browser = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(start.isFinishing)

        // The browser opens the authorize page, which redirects to the app.
        val page = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(browser.dataString!!).build()).execute()
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(page.header("Location")))
        // The manifest must route the redirect's URI to MainActivity; the !! fails if nothing
        // handles it.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(redirect, 0)!!
        assertEquals(MainActivity::class.java.name, handler.activityInfo.name)

        // The mark is taken before launch, so the requests checked next are only those made by the
        // redirect handling.
        val mark = StandIn.mark()
        val main = HomeScreen.start(redirect, feed = false)
        waitFor { AccountHolder.accountManager.session?.username == "alice" }
        assertEquals("4x9a1", AccountHolder.accountManager.session!!.userId)
        val requests = StandIn.requestsSince(mark)
        assertTrue(requests.any { it.startsWith("POST /api/v1/access_token grant_type=authorization_code") })
        assertTrue(requests.contains("GET /api/v1/me"))
        // A fresh AccountManager reads from storage, so equality shows the session was persisted,
        // not only held in memory.
        assertEquals(AccountHolder.accountManager.session, AccountManager().session) // stored
        // Messages becomes enabled only after login completes, and the login entry's title then
        // reads as log out.
        waitFor { main.navItem(R.id.main_nav_messages).isEnabled }
        assertEquals(main.getString(R.string.nav_log_out),
                main.findViewById<View>(R.id.main_nav_login).findViewById<TextView>(R.id.side_nav_item_title).text.toString())

        // The same drawer entry now logs out, clearing the session from memory and from storage
        // and disabling the items that need an account.
        main.navItem(R.id.main_nav_login).performClick()
        assertFalse(AccountHolder.accountManager.isLoggedIn)
        assertNull(AccountManager().session)
        assertFalse(main.navItem(R.id.main_nav_messages).isEnabled)
        assertFalse(main.navItem(R.id.main_nav_profile).isEnabled)
    }

    /**
     * Subscribes to the identity call and waits for either outcome, returning the result with a
     * null error, or a null result with the error.
     */
    private fun identity(): Pair<IdentityDto?, Throwable?> {
        var result: Pair<IdentityDto?, Throwable?>? = null
        AccountRepositoryProvider.repository.identity.subscribe({ result = it to null }, { result = null to it })
        waitFor { result != null }
        return result!!
    }

    /** The sign-in and identity requests since [mark], without the token request's body. */
    private fun api(mark: Int) = StandIn.requestsSince(mark).filter { it.contains(" /api/v1/") }.map { it.substringBefore(" grant_type") }

    @Test
    fun rejectedTokenIsRefreshedAndRetriedExactlyOnce() {
        StandIn.logIn("alice")
        // A bogus access token makes the first /me call fail while the refresh token is still
        // valid.
        AccountHolder.accountManager.updateAccessToken("bogus")
        var mark = StandIn.mark()
        assertEquals("alice", identity().first!!.name)
        // Exactly one refresh and one repeat of the original call: three requests in all.
        assertEquals(listOf("GET /api/v1/me", "POST /api/v1/access_token", "GET /api/v1/me"),
                api(mark))
        assertNotEquals("bogus", AccountHolder.accountManager.session!!.accessToken)

        mark = StandIn.mark()
        identity()
        // The refreshed token was kept, so the next call succeeds at once with a single request.
        assertEquals(listOf("GET /api/v1/me"), api(mark))

        // A 403 is retried the same way, once.
        mark = StandIn.mark()
        var failed = false
        // An empty after argument yields after= in the query; failed flips only through the error
        // callback.
        UserRepository().getSaved("bob", "").subscribe({}, { failed = true })
        waitFor { failed }
        assertEquals(listOf("GET /user/bob/saved/.json?after=&limit=25", "POST /api/v1/access_token", "GET /user/bob/saved/.json?after=&limit=25"),
                StandIn.requestsSince(mark).map { it.substringBefore(" grant_type") })

        // A refresh that fails too ends after the single retry.
        AccountHolder.accountManager.saveTokens("bogus", "bogus")
        mark = StandIn.mark()
        assertNull(identity().first)
        assertEquals(listOf("GET /api/v1/me", "POST /api/v1/access_token", "GET /api/v1/me"),
                api(mark))

        // Signed out, the retry uses an anonymous token that is not kept as a session (403 here).
        StandIn.logOut()
        mark = StandIn.mark()
        assertNull(identity().first)
        val requests = StandIn.requestsSince(mark)
        assertEquals(2, requests.count { it == "GET /api/v1/me" })
        // The anonymous grant is recognised by its https grant type and installed_client in the
        // body.
        assertTrue(requests.any { it.contains("grant_type=https") && it.contains("installed_client") })
        assertFalse(AccountHolder.accountManager.isLoggedIn)
    }
}
