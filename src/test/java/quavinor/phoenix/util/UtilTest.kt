/*
 * Robolectric tests for the helpers the screens use: relative-time strings, thousands grouping,
 * version comparison, MarkdownTextView's spans and ExpandableTextView's collapsing. The checks
 * resolve plural and label strings through the application's real resources, so the expected texts
 * are the app's English strings.
 */
package quavinor.phoenix.util

import android.app.Activity
import android.graphics.Typeface
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quavinor.phoenix.R
import quavinor.phoenix.views.ColoredQuoteSpan
import quavinor.phoenix.views.ExpandableTextView
import quavinor.phoenix.views.MarkdownTextView
import java.util.Locale

/** The utilities the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class UtilTest {

    private val res get() = RuntimeEnvironment.getApplication().resources

    /**
     * The value RelativeTime gives is used twice: once to pick the plural form of its string
     * resource and once as the format argument, the way a screen would build the text.
     */
    private fun ago(seconds: Long): String {
        val t = System.currentTimeMillis() / 1000 - seconds
        val n = RelativeTime.getRelativeTimeValue(t)
        return res.getQuantityString(RelativeTime.getRelativeTimeStringRes(t), n, n)
    }

    @Test
    fun relativeTimeStringsPickUnitAndPlural() {
        val min = 60L
        val week = 7 * 24 * 60 * min
        // At 60 seconds the unit switches to minutes, and 59 minutes still reads in minutes.
        assertEquals("1 minute ago", ago(min))
        assertEquals("59 minutes ago", ago(59 * min))
        // 90 minutes is 1.5 hours and reads "1 hour", so the count is rounded down.
        assertEquals("1 hour ago", ago(90 * min))
        assertEquals("3 days ago", ago(3 * 24 * 60 * min))
        assertEquals("2 weeks ago", ago(2 * week))
        assertEquals("2 months ago", ago(8 * week)) // a month is four weeks
        // 96 weeks reads "2 years", so a year counts as at most 48 weeks, which fits twelve
        // four-week months.
        assertEquals("2 years ago", ago(2 * 48 * week))
    }

    @Test
    fun thousandsAreGrouped() {
        // The default locale is global to the JVM, so it is restored in finally even when an
        // assertion fails, keeping US grouping out of later tests.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            assertEquals("999", TextFormat.formatThousands(999))
            // Under Locale.US the digits are grouped in threes with commas, and 999 has no
            // separator.
            assertEquals("1,234,567,890", TextFormat.formatThousands(1234567890))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun versionComparisonUsesMajorThenMinorNumerically() {
        assertTrue(VersionComparator.isNewerVersion("2.0", "1.99"))
        // Minor parts compare as numbers: 10 is above 9, although "1.10" sorts before "1.9" as
        // text.
        assertTrue(VersionComparator.isNewerVersion("1.10", "1.9"))
        assertFalse(VersionComparator.isNewerVersion("1.9", "1.10"))
        assertFalse(VersionComparator.isNewerVersion("1.2", "1.2"))
        // Equal versions are not newer, and a third part is not compared, so "1.2.3" does not beat
        // "1.2.0".
        assertFalse(VersionComparator.isNewerVersion("1.2.3", "1.2.0"))
        // A minor part that is not a plain number never makes the version newer.
        assertFalse(VersionComparator.isNewerVersion("1.2-alpha", "1.1"))
    }

    @Test
    fun markdownTextViewStylesHeadingsEmphasisQuotesAndLinks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = MarkdownTextView(activity, Robolectric.buildAttributeSet().build())
        // The input mixes markdown with an HTML entity for the quote marker.
        view.setTextFromHtml("# Title\nsome **bold** and *slanted* words http://example.com/a here\n## Sub\n&gt;quoted\nend")
        val text = view.text as Spanned
        val plain = text.toString()
        // Only the quote line changes: the &gt; marker is dropped, while heading and emphasis
        // markers stay in the text and are styled through spans.
        assertEquals("# Title\nsome **bold** and *slanted* words http://example.com/a here\n## Sub\nquoted\nend", plain)

        // Finds a StyleSpan of the given style that covers exactly the given part of the text.
        fun styled(part: String, style: Int) = text.getSpans(0, text.length, StyleSpan::class.java).any {
            it.style == style && plain.substring(text.getSpanStart(it), text.getSpanEnd(it)) == part
        }
        assertTrue(styled("# Title", Typeface.BOLD_ITALIC))
        // The second heading's span starts at the newline before it, and each emphasis span takes
        // in one space on each side.
        assertTrue(styled("\n## Sub", Typeface.BOLD))
        assertTrue(styled(" **bold** ", Typeface.BOLD))
        assertTrue(styled(" *slanted* ", Typeface.ITALIC))
        // A span doubling the text size must exist, but which part it covers is not checked.
        assertTrue(text.getSpans(0, text.length, RelativeSizeSpan::class.java).any { it.sizeChange == 2f })

        val quote = text.getSpans(0, text.length, ColoredQuoteSpan::class.java).single()
        assertEquals("quoted", plain.substring(text.getSpanStart(quote), text.getSpanEnd(quote)))
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals("http://example.com/a", link.url)
        assertTrue(view.movementMethod is LinkMovementMethod)

        // A URL whose query holds another URL must become one link, not two.
        view.setTextFromHtml("see http://a.example/?next=http://b.example now") // "http" twice, one link
        val linked = view.text as Spanned
        assertEquals(listOf("http://a.example/?next=http://b.example"), linked.getSpans(0, linked.length, URLSpan::class.java).map { it.url })
    }

    @Test
    fun expandableTextShowsMoreOnlyForLongTextAndToggles() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call builds a fresh view as the activity's content with lines split by blank lines,
        // then idles the main looper so posted layout work has run before anything is measured.
        fun show(lines: Int): ExpandableTextView {
            val view = ExpandableTextView(activity, Robolectric.buildAttributeSet().build())
            activity.setContentView(view)
            view.setTextAsHtml((1..lines).joinToString("\n\n") { "line $it" })
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            return view
        }
        val short = show(3)
        assertEquals(android.view.View.GONE, short.findViewById<TextView>(R.id.expandable_more).visibility)

        val long = show(40)
        val text = long.findViewById<TextView>(R.id.expandable_text)
        val more = long.findViewById<TextView>(R.id.expandable_more)
        assertEquals(android.view.View.VISIBLE, more.visibility)
        // Forty lines collapse to ten with the more label showing; three lines leave it hidden.
        assertEquals(10, text.maxLines)
        more.performClick()
        assertEquals(activity.getString(R.string.show_less), more.text.toString())
        // Expanded, the limit must exceed the text's forty lines, so nothing is cut off.
        assertTrue(text.maxLines > 40)
        more.performClick()
        assertEquals(activity.getString(R.string.show_more), more.text.toString())
        assertEquals(10, text.maxLines)
    }
}
