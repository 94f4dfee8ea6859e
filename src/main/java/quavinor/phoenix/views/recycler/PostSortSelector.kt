/*
 * Shows two tab strips in one frame, a sort strip and a time range strip, and fades between them
 * so only one is in view at a time. Picking one of the first three sort tabs reports that sort
 * mode and moves the time strip to tab 1. Picking any later sort tab brings in the time strip
 * instead. Picking a time tab hides the time strip again and reports the chosen time mode. The
 * expanded flag records which strip is showing, and selectModes sets both strips from a sort and
 * time mode using the same tab indices.
 */
package quavinor.phoenix.views.recycler

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import quavinor.phoenix.R
import quavinor.phoenix.api.query.PostRepository.SortMode
import quavinor.phoenix.api.query.PostRepository.SortMode.*
import quavinor.phoenix.api.query.PostRepository.TimeMode
import quavinor.phoenix.api.query.PostRepository.TimeMode.*
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.TabSelector
import kotlinx.android.synthetic.main.layout_post_sort_selector.view.*

class PostSortSelector(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs) {

    // Sort and time choices arrive as separate calls, so a listener tracks the pair itself.
    interface OnSortSelectedListener {
        fun onSortModeSelected(sortMode: SortMode)
        fun onTimeModeSelected(timeMode: TimeMode)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_post_sort_selector, this, true)

        // Sort tabs map as follows: 0 is hot, 1 is new and 2 is rising.
        sort_selector.setOnTabStripSelectedIndexListener(object : TabSelector.OnTabStripSelectedIndexListener {
            override fun onTabUnselected(title: String, index: Int) { }
            override fun onTabSelected(title: String, index: Int) {
                when (index) {
                    0 -> {
                        sortSelectedListener?.onSortModeSelected(SORT_MODE_HOT)
                        // Tab 1 of the time strip maps to TIME_MODE_DAY in the time listener
                        // below.
                        time_selector.selectTab(1, true)
                    }
                    1 -> {
                        sortSelectedListener?.onSortModeSelected(SORT_MODE_NEW)
                        time_selector.selectTab(1, true)
                    }
                    2 -> {
                        sortSelectedListener?.onSortModeSelected(SORT_MODE_RISING)
                        time_selector.selectTab(1, true)
                    }
                    // Any further tab asks for a time range first
                    else -> expand()
                }
            }
        })

        time_selector.setOnTabStripSelectedIndexListener(object : TabSelector.OnTabStripSelectedIndexListener {
            override fun onTabUnselected(title: String, index: Int) { }
            override fun onTabSelected(title: String, index: Int) {
                // Runs before reporting, so any time pick returns the view to the sort strip. It
                // does nothing if the strip is already collapsed.
                collapse()
                when (index) {
                    // Indices 0 to 4 map hour through year, and index 5 or any other value falls
                    // through to TIME_MODE_ALL.
                    0 -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_HOUR)
                    1 -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_DAY)
                    2 -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_WEEK)
                    3 -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_MONTH)
                    4 -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_YEAR)
                    else -> sortSelectedListener?.onTimeModeSelected(TIME_MODE_ALL)
                }
            }
        })
    }

    // True while the time strip is faded in. It guards expand and collapse so repeated calls don't
    // start the fades again.
    private var expanded = false
    // Null until setSortSelectedListener runs, and the safe calls mean picks made before then are
    // not reported.
    private var sortSelectedListener: OnSortSelectedListener? = null

    fun setSortSelectedListener(listener: OnSortSelectedListener) {
        sortSelectedListener = listener
    }

    // Indices here mirror the listener mappings. A mode with no listed case leaves its strip
    // unchanged.
    fun selectModes(sortMode: SortMode, timeMode: TimeMode) {
        when (sortMode) {
            SORT_MODE_HOT -> sort_selector.selectTab(0, true)
            SORT_MODE_NEW -> sort_selector.selectTab(1, true)
            SORT_MODE_RISING -> sort_selector.selectTab(2, true)
            SORT_MODE_TOP -> sort_selector.selectTab(3, true)
            else -> {}
        }
        when (timeMode) {
            TIME_MODE_HOUR -> time_selector.selectTab(0, true)
            TIME_MODE_DAY -> time_selector.selectTab(1, true)
            TIME_MODE_WEEK -> time_selector.selectTab(2, true)
            TIME_MODE_MONTH -> time_selector.selectTab(3, true)
            TIME_MODE_YEAR -> time_selector.selectTab(4, true)
            TIME_MODE_ALL -> time_selector.selectTab(5, true)
            else -> {}
        }
    }

    // Returns whether it collapsed anything, so the caller can tell if the request was used up.
    fun collapseIfExpanded(): Boolean {
        if (expanded) {
            collapse()
            return true
        }
        return false
    }

    // Swaps the sort tabs for the time range tabs
    private fun expand() {
        if (!expanded) {
            expanded = true
            ViewUtils.fadeIn(time_selector, 300, 150)
            ViewUtils.fadeOut(sort_selector, 300, 150)
        }
    }

    private fun collapse() {
        if (expanded) {
            expanded = false
            ViewUtils.fadeOut(time_selector, 300, 100)
            ViewUtils.fadeIn(sort_selector, 300, 150)
        }
    }
}
