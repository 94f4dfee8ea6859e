/*
 * A LinearLayout that inflates a menu row with a title, an icon and a divider, then styles them
 * from the StackingMenuItem XML attributes. Child views are found through findCachedView. It keeps
 * each found view by id, so the repeated lookups in init skip findViewById after the first.
 */
package quavinor.phoenix.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication

class StackingMenuItem(context: Context, attrs: AttributeSet) :
        LinearLayout(context, attrs) {
    /**
     * Created on the first findCachedView call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_stacking_menu_item, this, true)

        // The typed attributes are read only before the recycle call at the end of init; they must
        // not be read after it.
        val styledAttrs =
                context.theme.obtainStyledAttributes(attrs, R.styleable.StackingMenuItem, 0, 0)

        // A missing title attribute gives an empty title. Missing title and icon colors fall back
        // to colorPrimary, and a missing divider color falls back to transparent.
        findCachedView<TextView>(R.id.stacking_menu_item_title).text = styledAttrs.getString(R.styleable.StackingMenuItem_stackingMenuTitle) ?: ""
        findCachedView<TextView>(R.id.stacking_menu_item_title).setTextColor(styledAttrs.getColor(
                R.styleable.StackingMenuItem_stackingMenuTitleColor, PhoenixApplication.getColor(R.color.colorPrimary)))

        findCachedView<ImageView>(R.id.stacking_menu_item_icon).setImageDrawable(
                styledAttrs.getDrawable(R.styleable.StackingMenuItem_stackingMenuIcon))
        // SRC_IN replaces the icon's colors with the tint and keeps its alpha shape.
        findCachedView<ImageView>(R.id.stacking_menu_item_icon).setColorFilter(
                styledAttrs.getColor(R.styleable.StackingMenuItem_stackingMenuIconTint,
                        PhoenixApplication.getColor(R.color.colorPrimary)), PorterDuff.Mode.SRC_IN
        )

        findCachedView<View>(R.id.stacking_menu_item_divider).setBackgroundColor(styledAttrs.getColor(
                R.styleable.StackingMenuItem_stackingMenuDividerColor,
                PhoenixApplication.getColor(R.color.transparent)))

        styledAttrs.recycle()
    }

    /**
     * Checks the map first and calls findViewById only on a miss. A null result is stored but
     * reads back as a miss, so an id absent from the layout is searched again on every call.
     */
    fun <T : View?> findCachedView(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id) as T?
            viewCache!![id] = view
        }
        return view as T
    }

}
