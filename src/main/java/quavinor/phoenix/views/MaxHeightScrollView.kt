/*
 * Limits a nested scroll view to at most 200 dp of height by replacing the parent's height spec
 * with an AT_MOST spec, so taller content scrolls.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import quavinor.phoenix.util.ViewUtils

class MaxHeightScrollView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = ViewUtils.dpToPx(200)
        val customMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)

        super.onMeasure(widthMeasureSpec, customMeasureSpec)
    }
}
