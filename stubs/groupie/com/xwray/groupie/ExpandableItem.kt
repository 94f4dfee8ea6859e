// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

/** An item that heads an ExpandableGroup and is told of it. */
interface ExpandableItem {
    fun setExpandableGroup(onToggleListener: ExpandableGroup)
}
