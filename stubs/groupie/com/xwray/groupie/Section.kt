// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

/**
 * Unlike groupie's Section, holds no header, footer or placeholder, only added children.
 */
class Section : Group {
    private val children = mutableListOf<Group>()

    override var observer: (() -> Unit)? = null

    fun add(group: Group) {
        group.observer = { observer?.invoke() }
        children.add(group)
        observer?.invoke()
    }

    override fun getItemCount(): Int = children.sumOf { it.getItemCount() }

    override fun getItem(position: Int): Item<*> = itemAt(children, position)
}

/** The item at a flat position across a list of groups. */
internal fun itemAt(groups: List<Group>, position: Int): Item<*> {
    var index = position
    for (group in groups) {
        val count = group.getItemCount()
        if (index < count) return group.getItem(index)
        index -= count
    }
    throw IndexOutOfBoundsException("No item at $position")
}
