/*
 * Shows a text block capped at collapsedLines lines, with a link under it that switches between
 * the capped and the full height. The constructor inflates the layout and sets the cap with an end
 * ellipsis. It then waits for a layout pass with laid-out text to decide whether the link is
 * needed at all. Each link click flips collapsed and calls applyCollapsedState, which sets the
 * link label and maxLines together from that flag.
 */
package quavinor.phoenix.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.util.ViewUtils

class ExpandableTextView: LinearLayout {
    /**
     * True clamps the text to collapsedLines with a "show more" link; false lifts the cap. The
     * click handler flips it and applyCollapsedState applies it.
     */
    private var collapsed: Boolean = true
    /**
     * Line cap used at construction and again whenever the view collapses.
     */
    private var collapsedLines: Int = 10

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_expandable_text, this, true)

        val moreText = findViewById<TextView>(R.id.expandable_more)
        moreText.setOnClickListener {
            collapsed = !collapsed
            applyCollapsedState()
        }

        findViewById<EllipsizingTextView>(R.id.expandable_text).maxLines = collapsedLines
        findViewById<EllipsizingTextView>(R.id.expandable_text).ellipsize = TextUtils.TruncateAt.END

        findViewById<EllipsizingTextView>(R.id.expandable_text).viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layout = findViewById<EllipsizingTextView>(R.id.expandable_text).layout
                if (layout != null) {
                    // The check runs only once, on the first pass where layout is non-null, so
                    // text set later doesn't re-decide the link.
                    findViewById<EllipsizingTextView>(R.id.expandable_text).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Zero-based index of the line at the visible bottom edge, so adding one gives
                    // a count: a bottom line at index 4 means 5 lines, and 5 > 10 fails, so the
                    // link is hidden.
                    val lineEndIndex = layout.getLineForVertical(findViewById<EllipsizingTextView>(R.id.expandable_text).height + findViewById<EllipsizingTextView>(
                        R.id.expandable_text
                    ).scrollY)

                    // More than collapsed lineCount
                    if (lineEndIndex + 1 > collapsedLines) {
                        applyCollapsedState()
                    }
                    else {
                        findViewById<TextView>(R.id.expandable_more).visibility = View.GONE // hide link
                    }
                }
            }
        })
    }

    fun setTextAsHtml(text: String) {
        ViewUtils.setMarkdownText(findViewById<EllipsizingTextView>(R.id.expandable_text), text, true)
    }

    private fun applyCollapsedState() {
        if (collapsed) {
            findViewById<TextView>(R.id.expandable_more).text = context.getString(R.string.show_more)
            findViewById<EllipsizingTextView>(R.id.expandable_text).maxLines = collapsedLines
        } else {
            findViewById<TextView>(R.id.expandable_more).text = context.getString(R.string.show_less)
            // The expanded state allows up to 999 lines rather than clearing the limit.
            findViewById<EllipsizingTextView>(R.id.expandable_text).maxLines = 999
        }
    }
}
