/*
 * Checks the dialog MainActivity shows at launch: the number and first text of its release notes,
 * and that only ticking "don't show again" before closing turns SETTINGS_SHOW_WHATS_NEW_KEY off.
 * Prefs outlive each start() within the test, so the second and third launches see the first one's
 * choice.
 */
package quavinor.phoenix.views

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavinor.phoenix.R
import quavinor.phoenix.StandIn
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.util.Prefs

/** The what's new dialog at start. */
@RunWith(RobolectricTestRunner::class)
class WhatsNewDialogTest {

    private fun start(): MainActivity {
        StandIn.start()
        System.setProperty("robolectric.useRealSpinnerSelection", "true") // as HomeScreen.start
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null when no fragment carries that tag.
     */
    private fun dialog(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("WHATS_NEW_DIALOG") as DialogFragment?

    @Test
    fun shownAtStartListsReleaseNotesUntilDontShowAgain() {
        val first = dialog(start())!!.requireView()
        val list = first.findViewById<RecyclerView>(R.id.whats_new_list)
        // The list is measured and laid out by hand in a tall frame so it creates its item views;
        // otherwise getChildAt(0) would be null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals("Home feed with hot, new, rising and top sorting",
                list.getChildAt(0).findViewById<TextView>(R.id.whats_new_item_text).text.toString())

        // Closed without the box: shown again at the next start.
        first.findViewById<View>(R.id.whats_new_awesome).performClick()
        // Idling runs the posted dismissal work before the pref is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Prefs.getBoolean("SETTINGS_SHOW_WHATS_NEW_KEY", false))

        val second = dialog(start())!!.requireView()
        second.findViewById<View>(R.id.whats_new_dont_show_again).performClick()
        second.findViewById<View>(R.id.whats_new_awesome).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs.getBoolean("SETTINGS_SHOW_WHATS_NEW_KEY", true))
        // The third launch must show no dialog at all.
        assertNull(dialog(start()))
    }
}
