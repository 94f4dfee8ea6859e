/*
 * Runs one ApiStandIn HTTP server for the test run and points the app at it through system
 * properties. Tests take a mark (the request count so far), act, then read the requests received
 * after that mark. logIn goes through the app's real code exchange and identity fetch, waiting on
 * AccountHolder after each step. waitFor is the shared polling loop that lets the app's background
 * network threads answer while the main looper runs.
 */
package quavinor.phoenix

import android.net.Uri
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.account.AccountRepositoryProvider
import quavinor.phoenix.api.auth.AuthRepository
import standin.ApiStandIn
import java.util.Collections
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * One API stand-in per test run: the app's repositories are built once per run and keep the base
 * URL they were given.
 */
object StandIn {
    /**
     * Lazy, so the server starts on first use, and both URL properties are set before any
     * repository reads them; later calls return the same server.
     */
    val server: ApiStandIn by lazy {
        ApiStandIn.start().also {
            // The OAuth and web base URLs both point at this one server.
            System.setProperty("phoenix.oauth.url", it.url())
            System.setProperty("phoenix.www.url", it.url())
        }
    }

    fun start() = server

    /** The requests the stand-in received since [mark]. */
    fun requestsSince(mark: Int): List<String> = server.requests().drop(mark)

    /**
     * Requests are kept in arrival order, so this count lets requestsSince drop everything that
     * came before.
     */
    fun mark() = server.requests().size

    /** The code the stand-in's authorize page hands to the app's redirect, for [user]. */
    fun authorizeCode(user: String = "alice"): String {
        // Redirects are not followed, so the Location header of the authorize page's redirect can
        // be read directly.
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder()
                .url(server.url() + "api/v1/authorize.compact?client_id=YOUR_REDDIT_CLIENT_ID&response_type=code&state=s" +
                        "&redirect_uri=phoenix://oauth/code_return&duration=permanent&scope=read&user=" + user)
                .build()).execute()
        // The !! fails the test when the redirect carries no code parameter.
        return Uri.parse(response.header("Location")).getQueryParameter("code")!!
    }

    /** Logs in through the app's own token exchange and identity fetch, as the login redirect does. */
    fun logIn(user: String = "alice") {
        start()
        // The code exchange runs asynchronously, so the session only counts as logged in once its
        // tokens are stored.
        AuthRepository().exchangeCode(authorizeCode(user)).subscribe()
        waitFor { AccountHolder.accountManager.isLoggedIn }
        // The user's id and name arrive through a second call; the second wait holds until the
        // saved username matches.
        AccountRepositoryProvider.repository.identity.subscribe { AccountHolder.accountManager.saveUserInfo(it.id, it.name) }
        waitFor { AccountHolder.accountManager.session?.username == user }
    }

    fun logOut() {
        AccountHolder.accountManager.clearSession()
    }

    /**
     * Kept in a field, because java.util.logging holds loggers weakly and a collected logger would
     * drop the handler.
     */
    private val okHttpLogger = Logger.getLogger("okhttp3.OkHttpClient")

    /** What the app's HTTP clients log from now on (OkHttp logs through java.util.logging off Android). */
    fun networkLog(): List<String> = Collections.synchronizedList(mutableListOf<String>()).also { lines ->
        okHttpLogger.addHandler(object : Handler() {
            // OkHttp logs from its own threads, which is why the list is synchronized.
            override fun publish(record: LogRecord) { lines.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
    }
}

/** Runs the main looper until [condition] holds, letting the app's network threads answer. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, because background threads move on real time, not on the
    // looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked before the deadline, so a condition met on the last pass still
        // returns normally.
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Sleeping briefly gives the network threads time to post their results to the main
        // looper.
        Thread.sleep(20)
    }
}
