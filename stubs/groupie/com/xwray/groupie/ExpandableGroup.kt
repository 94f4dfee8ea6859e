// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

/**
 * A parent row followed by its child groups; the children are in the list only while expanded.
 * It starts collapsed and hands itself to the parent when that is an ExpandableItem.
 */
class ExpandableGroup(private val parent: Group) : Group {
    private val children = mutableListOf<Group>()

    override var observer: (() -> Unit)? = null

    var isExpanded = false
        private set

    init {
        if (parent is ExpandableItem) parent.setExpandableGroup(this)
    }

    fun add(group: Group) {
        group.observer = { if (isExpanded) observer?.invoke() }
        children.add(group)
        if (isExpanded) observer?.invoke()
    }

    /**
     * Redraws through one observer call, where groupie notifies only the inserted or removed child
     * range.
     */
    fun onToggleExpanded() {
        isExpanded = !isExpanded
        observer?.invoke()
    }

    override fun getItemCount(): Int =
        parent.getItemCount() + if (isExpanded) children.sumOf { it.getItemCount() } else 0

    override fun getItem(position: Int): Item<*> =
        if (position < parent.getItemCount()) parent.getItem(position) else itemAt(children, position - parent.getItemCount())
}
