package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import quavinor.phoenix.R

/**
 * A row of text tabs. In XML its child TextViews are the tabs; setViewPager replaces them with one
 * tab per page. One tab at a time is selected (full opacity, the others dimmed).
 */
class TabSelector(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    interface OnTabStripSelectedIndexListener {
        fun onTabSelected(title: String, index: Int)
        fun onTabUnselected(title: String, index: Int)
    }

    private var listener: OnTabStripSelectedIndexListener? = null
    private var pager: ViewPager? = null
    private var selectedIndex = -1

    init {
        orientation = HORIZONTAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setUpTabs()
    }

    fun setOnTabStripSelectedIndexListener(listener: OnTabStripSelectedIndexListener) {
        this.listener = listener
    }

    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        removeAllViews()
        val adapter = pager.adapter!!
        for (i in 0 until adapter.count) {
            addView(TextView(context, null, 0, R.style.TabText).apply { text = adapter.getPageTitle(i) },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        selectedIndex = -1
        setUpTabs()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectTab(position, false)
        })
        selectTab(pager.currentItem, false)
    }

    /**
     * Marks the tab selected. Without force (a tap, a page change) it reports the change, the old
     * tab as unselected and the new one as selected, and an already selected tab reports nothing.
     * With force the strip only shows a state set elsewhere, and reports nothing.
     */
    fun selectTab(index: Int, force: Boolean) {
        if (index !in 0 until childCount || (index == selectedIndex && !force)) return
        val old = selectedIndex
        selectedIndex = index
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == index
            getChildAt(i).alpha = if (i == index) 1f else 0.5f
        }
        if (force) return
        if (old in 0 until childCount && old != index) listener?.onTabUnselected(title(old), old)
        listener?.onTabSelected(title(index), index)
    }

    private fun setUpTabs() {
        for (i in 0 until childCount) {
            getChildAt(i).alpha = if (i == selectedIndex) 1f else 0.5f
            getChildAt(i).setOnClickListener {
                selectTab(i, false)
                pager?.currentItem = i
            }
        }
    }

    private fun title(index: Int) = (getChildAt(index) as? TextView)?.text?.toString() ?: ""
}
