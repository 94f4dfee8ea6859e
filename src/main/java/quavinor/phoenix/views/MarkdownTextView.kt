package quavinor.phoenix.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ViewUtils

class MarkdownTextView(context: Context, attrs: AttributeSet): TextView(context, attrs) {
    /**
     * Inclusive on both ends, so text inserted at a quote or link edge extends the span.
     */
    private val spanFlags = Spannable.SPAN_INCLUSIVE_INCLUSIVE
    private val wordBoundaries = listOf(" ", "\n", "(", ")")

    fun setTextFromHtml(text: String) {
        // The SPANNABLE buffer makes the "text as Spannable" casts valid. Blockquotes must be
        // styled first, because they rebuild the text from a plain String and drop any earlier
        // spans.
        setText(text, BufferType.SPANNABLE)

        // Quotes
        styleBlockquotes()

        // Headers
        styleLeadingPrefix("# ", Color.BLACK, 2f)
        // Needs a preceding newline, so a heading at offset 0 is left to styleLeadingPrefix; "\n##
        // " lines do not match here.
        styleLinePrefix("\n# ", Color.BLACK, 1.5f)
        styleLinePrefix("\n## ", Color.BLACK, 1.2f)
        styleLinePrefix("\n---", Color.BLACK, 1.2f)
        // No space required before '>'
        styleLinePrefix("\n>", Color.BLUE, 0.9f)

        // Bullet point list
        styleLinePrefix("\n - ", Color.BLACK, 1f)
        styleLinePrefix("\n- ", Color.BLACK, 1f)

        // Code
        styleDelimited("\n```\n", "\n```\n", Typeface.BOLD, "monospace", Color.BLACK, 0.8f, false)
        // The span also covers the markers and spaces, e.g. " **hi** " styles offsets 0 to 8.
        styleDelimited(" **", "** ", Typeface.BOLD, "", Color.BLACK, 1f, true) // bolded
        styleDelimited(" *", "* ", Typeface.ITALIC, "", Color.BLACK, 1f, true) // italicized
        styleDelimited(" ***", "*** ", Typeface.BOLD_ITALIC, "", Color.BLACK, 1f, true) // strong emphasis
        styleDelimited(" `", "` ", Typeface.BOLD, "monospace", Color.BLACK, 0.8f, true)

        styleDelimited("\n    ", "\n", Typeface.BOLD, "monospace", Color.BLACK, 0.7f, true) // Indented code

        linkifyUrls()
    }

    // Apply style to the area between the terminator and the next newline
    private fun styleLinePrefix(terminator: String, color: Int, relativeSize: Float) {
        if (text.length >= terminator.length) { // Skip text too short to contain the terminator
            val tempText = text.toString()
            var prevTagPosition = 0
            val spannable = text as Spannable

            while (true) {
                // The first pass searches from -1, which indexOf treats as 0. Later passes start
                // one before the newline that ended the last match, so that newline can open the
                // next line's prefix.
                val startIdx = tempText.indexOf(terminator, prevTagPosition-1)
                val endIdx = tempText.indexOf("\n", startIdx+1)

                prevTagPosition = endIdx

                val colourSpan = ForegroundColorSpan(color)

                // A prefix on the last line with no trailing newline gets endIdx -1, which ends
                // the loop without styling it.
                if (startIdx < 0 || endIdx < 0) {
                    break
                }

                if (endIdx <= startIdx) { // Don't reverse start/end indexes
                    continue
                }

                // Span heading text
                spannable.setSpan(colourSpan, startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(RelativeSizeSpan(relativeSize), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(StyleSpan(Typeface.BOLD), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            text = spannable
        }
    }

    // Apply style to the area between a terminator at the start of the text and the next newline
    private fun styleLeadingPrefix(terminator: String, color: Int, relativeSize: Float) {
        if (text.length >= terminator.length) { // Skip text too short to contain the terminator
            var tempText = text.toString()
            val spannable = text as Spannable

            // Gives 0 only when the text begins with the terminator, otherwise -1; the length
            // guard keeps substring in range.
            val startIdx = tempText.substring(0, terminator.length).indexOf(terminator, -1)
            val endIdx = tempText.indexOf("\n", startIdx+1)

            val colourSpan = ForegroundColorSpan(color)

            if (startIdx < 0 || endIdx < 0) {
                // No operation if terminator missing from string
            }
            else if (endIdx > startIdx) { // Don't reverse start/end indexes
                // Span heading text
                spannable.setSpan(colourSpan, startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(RelativeSizeSpan(relativeSize), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The leading heading is bold-italic; later "# " lines get plain bold.
                spannable.setSpan(StyleSpan(Typeface.BOLD_ITALIC), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            text = spannable
        }
    }

    // Apply style from each start terminator up to and including the following end terminator
    private fun styleDelimited(startTerminator: String,
                               endTerminator: String,
                               spanStyle: Int,
                               spanFont: String,
                               color: Int,
                               relativeSize: Float,
                               finishAtNewline: Boolean) {
        if (text.length >= startTerminator.length + endTerminator.length) { // Skip text too short to contain the terminators
            val tempText = text.toString()
            var prevTagPosition = 0
            val spannable = text as Spannable

            while (true) {
                val startIdx = tempText.indexOf(startTerminator, prevTagPosition-1)
                // Starting at startIdx+1+start length requires at least one character between the
                // markers.
                var endIdx = tempText.indexOf(endTerminator, startIdx+1+startTerminator.length)
                if (finishAtNewline) {
                    // A newline before the end marker cuts the span there. If no newline follows,
                    // next is -1 and wins, so the loop ends.
                    val next = tempText.indexOf("\n", startIdx+1+startTerminator.length)
                    endIdx = if (next < endIdx) next else endIdx
                }

                // The next search starts one before the span end, so a closing "* " can share its
                // space with a following " *".
                prevTagPosition = endIdx + endTerminator.length

                val colourSpan = ForegroundColorSpan(color)

                if (startIdx < 0 || endIdx < 0) {
                    break
                }

                if (endIdx + endTerminator.length <= startIdx) {
                    continue
                }

                // Span text with styling
                spannable.setSpan(colourSpan, startIdx, endIdx + endTerminator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(RelativeSizeSpan(relativeSize), startIdx, endIdx + endTerminator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(StyleSpan(spanStyle), startIdx, endIdx + endTerminator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                if (spanFont != "") {
                    spannable.setSpan(TypefaceSpan(spanFont), startIdx, endIdx + endTerminator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            text = spannable
        }
    }

    private fun styleBlockquotes() {
        val spannable = text as Spannable

        val blockquotes: MutableList<Pair<Int, Int>> = ArrayList()

        // Find blockquotes within string
        val terminator = "\n&gt;"
        val indent = 1
        if (spannable.startsWith("&gt;")) { // First line is a blockquote
            val start = 0
            val end = spannable.indexOf("\n")
            blockquotes.add(Pair(start, end))
        }
        var prevIdx = -1
        // Each pass starts at the newline that ended the previous quote, so consecutive quote
        // lines are all found; +1 moves start past that newline.
        for (i in 0 until countOccurrences(spannable, terminator)) {
            val start = spannable.indexOf(terminator, prevIdx)+1
            prevIdx = spannable.indexOf("\n", start+1)
            if (prevIdx == -1) prevIdx = spannable.length
            val end = prevIdx
            blockquotes.add(Pair(start, end))
        }

        // Remove "\n&gt;" combination. No operation needed if string contains no blockquotes
        var newString = SpannableString("\\n&gt;".toRegex().replace(spannable, "\n"))
        if (spannable.startsWith("&gt;")) { // At start of string
            newString = SpannableString("&gt;".toRegex().replaceFirst(newString, ""))
        }
        // "&gt;" and "  > " are both 4 characters, so mid-line replacements leave offsets
        // unchanged.
        newString = SpannableString("&gt;".toRegex().replace(newString, "  > "))

        // Add background colour to blockquotes
        var count = 0
        for (quote in blockquotes) {
            count += 1
            // Each quote lost one 4-character "&gt;". Its start shifts by those removed before it,
            // its end also by its own. Example "a\n&gt;x\n&gt;y": raw (2,7) and (8,13) become
            // (2,3) and (4,5) in "a\nx\ny".
            val start = quote.first-indent*(4*(count-1)) // Offset by the characters removed for prior quotes
            val end = quote.second-indent*(4*count)
            // This also skips a first-line quote with no newline, whose end was -1.
            if (start < 0 || end <= 0) continue // Don't reverse start/end indexes

            val backgroundColour = Color.parseColor("#bfbfbf")
            val leadingMargin = ViewUtils.dpToPx(4)
            val stripeWidth = ViewUtils.dpToPx(12)
            val stripeGap = ViewUtils.dpToPx(8)
            newString.setSpan(ColoredQuoteSpan(backgroundColour, leadingMargin, stripeWidth, stripeGap), start, end, spanFlags)
        }

        text = newString
    }

    private fun linkifyUrls() {
        val spannable = text as Spannable

        val terminator = "http"

        var prevIdx = -1
        for (i in 0 until countOccurrences(spannable, terminator)) {
            val start = spannable.indexOf(terminator, prevIdx)
            // A count that included an "http" inside an earlier link finds nothing more.
            if (start == -1) break
            prevIdx = spannable.indexOfAny(wordBoundaries, start)
            if (prevIdx == -1) prevIdx = spannable.length
            val end = prevIdx

            spannable.setSpan(URLSpan(spannable.subSequence(start, end).toString()), start, end, spanFlags)
            spannable.setSpan(ForegroundColorSpan(PhoenixApplication.getColor(R.color.link_blue)), start, end, spanFlags)
            // URLSpans only respond to taps with LinkMovementMethod; it is set only when a link is
            // found.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun countOccurrences(spannable: Spannable, substring: String): Int {
        // Kotlin split keeps trailing empty parts, so "a http b http" gives 3 parts, i.e. 2
        // matches.
        return spannable.split(substring).size - 1
    }

}
