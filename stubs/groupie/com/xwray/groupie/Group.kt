// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

/**
 * A run of items in the adapter's flat list: an Item is one row, a Section or ExpandableGroup
 * holds other groups.
 */
interface Group {
    fun getItemCount(): Int

    fun getItem(position: Int): Item<*>

    /** Set by whatever holds this group; called when the group's rows change. */
    var observer: (() -> Unit)?
}
