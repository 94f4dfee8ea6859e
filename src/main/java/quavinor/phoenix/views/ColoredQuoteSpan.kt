/*
 * Draws a quote's leading margin as a solid colored stripe. getLeadingMargin reserves the stripe,
 * gap and padding width on every line. drawLeadingMargin paints the stripe inside that margin with
 * the shared Paint, then restores the Paint's style and color.
 */
package quavinor.phoenix.views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.QuoteSpan

class ColoredQuoteSpan(private val color: Int,
                       private val stripeWidth: Int,
                       private val gapWidth: Int,
                       private val padding: Int
                       ): QuoteSpan() {
    override fun getLeadingMargin(first: Boolean): Int {
        return stripeWidth + gapWidth + padding
    }

    override fun drawLeadingMargin(canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int,
                                   bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
        val style = paint.style
        val oldColor = paint.color
        paint.style = Paint.Style.FILL
        paint.color = color
        // With x=0, dir=1, gapWidth=4 and stripeWidth=6, the stripe runs from 4 to 10 across and
        // fills the line from top to bottom.
        canvas.drawRect((x + gapWidth).toFloat(), top.toFloat(), (x + dir * stripeWidth.toFloat() + gapWidth.toFloat()), bottom.toFloat(), paint)
        paint.style = style
        paint.color = oldColor
    }
}
