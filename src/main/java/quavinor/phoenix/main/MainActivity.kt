package quavinor.phoenix.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.account.AccountRepositoryProvider
import quavinor.phoenix.api.auth.AuthRepository
import quavinor.phoenix.comments2.ProfileFragment
import quavinor.phoenix.home.HomeFragment
import quavinor.phoenix.messages.MessagesFragment
import quavinor.phoenix.messages.NewMessagesWorker
import quavinor.phoenix.phoenix.BaseActivity
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.settings.SettingsFragment
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.views.SideNavItemView
import quavinor.phoenix.views.dialogs.WhatsNewDialog
import rx.Subscription

/**
 * The app's start: one screen at a time in the fragment container, chosen from the side
 * navigation. It also receives the login redirect.
 */
class MainActivity : BaseActivity() {

    override val coordinatorLayout: CoordinatorLayout
        get() = findViewById(R.id.main_coordinator_layout)

    private val drawer: DrawerLayout
        get() = findViewById(R.id.main_drawer_layout)

    /**
     * Each side navigation item with the screen it shows; the login item has none.
     */
    private val screens: List<Pair<Int, Class<out Fragment>>> = listOf(
            R.id.main_nav_home to HomeFragment::class.java,
            R.id.main_nav_messages to MessagesFragment::class.java,
            R.id.main_nav_profile to ProfileFragment::class.java,
            R.id.main_nav_settings to SettingsFragment::class.java
    )

    private var loginSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.primary_toolbar))

        findViewById<View>(R.id.main_nav_button).setOnClickListener { drawer.openDrawer(GravityCompat.START) }
        screens.forEach { (id, screen) ->
            findViewById<SideNavItemView>(id).setOnSelect { selected ->
                if (!selected) showFragment(screen.newInstance())
                drawer.closeDrawers()
            }
        }
        findViewById<SideNavItemView>(R.id.main_nav_login).setOnSelect {
            drawer.closeDrawers()
            if (AccountHolder.accountManager.isLoggedIn) {
                AccountHolder.accountManager.clearSession()
                showFragment(HomeFragment())
            } else {
                launchRedditLogin()
            }
        }

        if (savedInstanceState == null) {
            if (intent.getStringExtra("INITIAL_FRAGMENT_KEY") == "MESSAGES_FRAGMENT") {
                showFragment(MessagesFragment())
            } else {
                showFragment(HomeFragment())
            }
            if (Prefs.getBoolean("SETTINGS_SHOW_WHATS_NEW_KEY", true)) {
                WhatsNewDialog.newInstance().show(supportFragmentManager, "WHATS_NEW_DIALOG")
            }
            handleLoginRedirect(intent)
        } else {
            refreshSideNav()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The notification reaches a running main screen here.
        if (intent.getStringExtra("INITIAL_FRAGMENT_KEY") == "MESSAGES_FRAGMENT") showFragment(MessagesFragment())
        handleLoginRedirect(intent)
    }

    override fun onDestroy() {
        loginSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * The current screen may use Back itself (HomeFragment closes its sort selector or search);
     * otherwise Back behaves as usual.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers()
            return
        }
        val current = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? BaseFragment
        if (current?.isBackPressHandled != true) {
            super.onBackPressed()
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commitNow()
        refreshSideNav()
    }

    /**
     * Messages and profile need a session; the current screen's item is marked.
     */
    private fun refreshSideNav() {
        val loggedIn = AccountHolder.accountManager.isLoggedIn
        val current = supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        screens.forEach { (id, screen) ->
            val item = findViewById<SideNavItemView>(id)
            if (loggedIn || (id != R.id.main_nav_messages && id != R.id.main_nav_profile)) item.enable() else item.disable()
            if (screen.isInstance(current)) item.select() else item.deselect()
        }
        findViewById<SideNavItemView>(R.id.main_nav_login)
                .setTitle(getString(if (loggedIn) R.string.nav_log_out else R.string.nav_log_in))
    }

    /**
     * Handles phoenix://oauth/code_return?state=..&code=..: the code is exchanged for tokens, then
     * the user's id and name are saved.
     */
    private fun handleLoginRedirect(intent: Intent) {
        val code = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }?.getQueryParameter("code") ?: return
        loginSubscription = AuthRepository().exchangeCode(code)
                .andThen(AccountRepositoryProvider.repository.identity)
                .subscribe({ me ->
                    AccountHolder.accountManager.saveUserInfo(me.id, me.name)
                    WorkManager.getInstance().enqueue(NewMessagesWorker.factory)
                    // A fresh home screen loads the subscribed subreddits.
                    if (!supportFragmentManager.isStateSaved) showFragment(HomeFragment()) else refreshSideNav()
                }, {
                    refreshSideNav()
                    showSnackbar(R.string.login_error)
                })
    }
}
