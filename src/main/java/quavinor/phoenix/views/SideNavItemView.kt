/*
 * A side navigation entry whose title and icon come from XML attributes and whose colours show
 * whether it is enabled, disabled or selected. Clicks call the registered listener with the
 * current selected flag. The view never changes that flag on its own, so the caller decides when
 * to call select or deselect. The enabled flag is stored so that deselect can return to the right
 * colour.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.settings.ThemeColors

class SideNavItemView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Null until setOnSelect is called, so clicks before then do nothing.
     */
    private var onSelectListener: ((selected: Boolean) -> Unit)? = null

    private var selected = false
    private var enabled = true

    init {
        // With this view as root, the inflated views are attached directly to this layout.
        LayoutInflater.from(context).inflate(R.layout.view_side_nav_item, this)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SideNavMenuItem, 0, 0)

        // A missing title attribute gives an empty title rather than null. A missing icon gives
        // null, which clears the image.
        val title = typedArray.getString(R.styleable.SideNavMenuItem_navItemTitle) ?: ""
        findViewById<TextView>(R.id.side_nav_item_title).text = title

        val icon = typedArray.getDrawable(R.styleable.SideNavMenuItem_navItemIcon)
        findViewById<ImageView>(R.id.side_nav_item_icon).setImageDrawable(icon)

        // Recycling must come after every attribute read, because the array cannot be used once
        // recycled.
        typedArray.recycle()

        findViewById<LinearLayout>(R.id.side_nav_item_container).setOnClickListener {
            onSelectListener?.invoke(selected)
        }
    }

    fun setOnSelect(onClick: ((selected: Boolean) -> Unit)) {
        onSelectListener = onClick
    }

    fun setTitle(string: String) {
        findViewById<TextView>(R.id.side_nav_item_title).text = string
    }

    /**
     * Recolours the item whatever its selection, so enabling a selected item replaces its selected
     * colour with the primary text colour.
     */
    fun enable() {
        enabled = true
        val enableColorFilter = ThemeColors.colorProvider.getPrimaryTextColor()
        findViewById<TextView>(R.id.side_nav_item_title).setTextColor(enableColorFilter)
        findViewById<ImageView>(R.id.side_nav_item_icon).setColorFilter(
            enableColorFilter,
            android.graphics.PorterDuff.Mode.SRC_IN
        )

        findViewById<LinearLayout>(R.id.side_nav_item_container).isEnabled = true
    }

    /**
     * Recolours the item whatever its selection, so disabling a selected item replaces its
     * selected colour with the disabled colour.
     */
    fun disable() {
        enabled = false
        val disableColorFilter = ThemeColors.colorProvider.getDisabledTextColor()
        findViewById<TextView>(R.id.side_nav_item_title).setTextColor(disableColorFilter)
        findViewById<ImageView>(R.id.side_nav_item_icon).setColorFilter(
            disableColorFilter,
            android.graphics.PorterDuff.Mode.SRC_IN
        )

        // A disabled container does not perform clicks, so a disabled item never notifies
        // onSelectListener.
        findViewById<LinearLayout>(R.id.side_nav_item_container).isEnabled = false
    }

    fun select() {
        // Applies the primary colour even to a disabled item, and leaves the container's enabled
        // state unchanged.
        selected = true
        val selectedColorFilter = PhoenixApplication.getColor(R.color.colorPrimary)
        findViewById<TextView>(R.id.side_nav_item_title).setTextColor(selectedColorFilter)
        findViewById<ImageView>(R.id.side_nav_item_icon).setColorFilter(
            selectedColorFilter,
            android.graphics.PorterDuff.Mode.SRC_IN
        )
    }

    fun deselect() {
        selected = false
        // For example, an item that is disabled, selected and then deselected returns to the
        // disabled text colour, not the primary one.
        val deselectedColorFilter: Int = if (enabled) {
            ThemeColors.colorProvider.getPrimaryTextColor()
        } else {
            ThemeColors.colorProvider.getDisabledTextColor()
        }
        findViewById<TextView>(R.id.side_nav_item_title).setTextColor(deselectedColorFilter)
        findViewById<ImageView>(R.id.side_nav_item_icon).setColorFilter(
            deselectedColorFilter,
            android.graphics.PorterDuff.Mode.SRC_IN
        )
    }
}
