/*
 * Opens the settings fragment through MainActivity's side navigation under Robolectric, changes
 * its controls, and checks both the value stored in Prefs and what the home feed or a restarted
 * activity shows afterwards. The helpers nav, settings and home all act on the shared lateinit
 * main, so each test assigns it before calling them. Each call to settings() navigates again and
 * returns the view of the fragment then in the container, which is why view is looked up afresh
 * after every trip home.
 */
package quavinor.phoenix.settings

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.HomeScreen
import quavinor.phoenix.R
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.waitFor

/** The settings screen's switches, dark theme and word filters. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var main: MainActivity

    /**
     * The click goes to the side_nav_item_container inside the entry with the given id, not to the
     * entry itself; a missing view at either step throws a NullPointerException.
     */
    private fun nav(id: Int) = main.findViewById<View>(id).findViewById<View>(R.id.side_nav_item_container).performClick()

    private fun settings(): View {
        nav(R.id.main_nav_settings)
        // The cast throws if the container holds any other fragment, so a navigation that did not
        // switch screens fails here; requireView throws if the fragment has no view yet.
        return (main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as SettingsFragment).requireView()
    }

    private fun home(): List<String> {
        nav(R.id.main_nav_home)
        // Titles are read only once rows exist, so the check cannot pass on a feed that has not
        // loaded yet.
        waitFor { HomeScreen.rows(main).isNotEmpty() }
        return HomeScreen.titles(main)
    }

    @Test
    fun switchesPersistAndTakeEffect() {
        main = HomeScreen.start()
        // The NSFW post must be on the feed at first, or its absence after the NSFW switch is
        // flipped would prove nothing.
        assertTrue(HomeScreen.titles(main).contains("Late night confession"))
        val keys = mapOf(R.id.settings_whats_new_switch to "SETTINGS_SHOW_WHATS_NEW_KEY",
                R.id.settings_reddit_silver_switch to "SETTINGS_SHOW_REDDIT_SILVER_KEY",
                R.id.settings_reddit_gold_switch to "SETTINGS_SHOW_REDDIT_GOLD_KEY",
                R.id.settings_reddit_platinum_switch to "SETTINGS_SHOW_REDDIT_PLATINUM_KEY",
                R.id.settings_nsfw_switch to "SETTINGS_SHOW_NSFW_KEY",
                R.id.settings_viewed_post_switch to "SETTINGS_SHOW_VIEWED_POST_KEY")
        var view = settings()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.reddit_gold_container).visibility)
        val before = keys.mapValues { (id, _) -> view.findViewById<Switch>(id).isChecked }
        for ((id, key) in keys) {
            view.findViewById<Switch>(id).performClick()
            // The starting state is the default passed to getBoolean, so a key that was never
            // written reads as unchanged and fails, with the key as the message.
            assertEquals(key, !before.getValue(id), Prefs.getBoolean(key, before.getValue(id)))
        }

        assertFalse(home().contains("Late night confession")) // NSFW off
        view = settings()
        for ((id, key) in keys) assertEquals(key, !before.getValue(id), view.findViewById<Switch>(id).isChecked)
        // Flipping the award switches must hide all three award rows, against the gold row that
        // was VISIBLE before the clicks.
        for (award in listOf(R.id.reddit_silver_container, R.id.reddit_gold_container, R.id.reddit_platinum_container)) {
            assertEquals(View.GONE, view.findViewById<View>(award).visibility)
        }
    }

    @Test
    fun darkThemeRestartsMainScreenInDarkAppTheme() {
        main = HomeScreen.start(feed = false)
        // The attribute resolves to nonzero data for a light theme and to 0 for a dark one; if it
        // does not resolve at all, data also stays 0.
        fun isLight(activity: MainActivity) = TypedValue().also { activity.theme.resolveAttribute(R.attr.isLightTheme, it, true) }.data
        assertNotEquals(0, isLight(main))
        settings().findViewById<Switch>(R.id.settings_dark_theme_switch).performClick()

        assertTrue(Prefs.getBoolean("SETTINGS_DARK_THEME_KEY", false))
        // The switch must start MainActivity again and finish the current one; the captured intent
        // then starts the activity whose theme is checked.
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals(0, isLight(HomeScreen.start(restart, feed = false)))
    }

    @Test
    fun wordFiltersAddedAndRemovedAsChipsAndAppliedToFeed() {
        main = HomeScreen.start()
        var view = settings()
        val add = view.findViewById<Button>(R.id.word_filter_add_button)
        val edit = view.findViewById<EditText>(R.id.word_filter_edit_text)
        assertFalse(add.isEnabled)
        edit.setText("   ")
        // Text of only spaces keeps the button disabled, as an empty field does.
        assertFalse(add.isEnabled)
        edit.setText("coroutines")
        assertTrue(add.isEnabled)
        add.performClick()
        assertEquals("", edit.text.toString())
        assertFalse(add.isEnabled)

        fun chips(v: View) = v.findViewById<FlexboxLayout>(R.id.settings_word_filter_list).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) as Chip }
        }
        assertEquals(listOf("coroutines"), chips(view).map { it.text.toString() })
        assertEquals(View.GONE, view.findViewById<View>(R.id.settings_word_filters_no_words).visibility)

        val titles = home()
        assertTrue(titles.contains("Sunset over the harbour"))
        // The filter is lowercase and the title capitalized, so matching ignores case; the other
        // title still being shown proves that only matching posts are dropped.
        assertFalse(titles.contains("Coroutines explained in five minutes"))

        view = settings()
        // performCloseIconClick runs the chip's close icon listener, which must remove the only
        // filter.
        chips(view).single().performCloseIconClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.settings_word_filters_no_words).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.settings_word_filter_list).visibility)
        assertTrue(home().contains("Coroutines explained in five minutes"))
    }
}
