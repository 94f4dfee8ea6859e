// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Shows its groups as one flat list and redraws whenever one of them changes. */
open class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = mutableListOf<Group>()

    /**
     * Every change here or in any group calls notifyDataSetChanged, while groupie notifies only
     * the changed item ranges.
     */
    fun add(group: Group) {
        group.observer = { notifyDataSetChanged() }
        groups.add(group)
        notifyDataSetChanged()
    }

    fun remove(group: Group) {
        group.observer = null
        groups.remove(group)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<*> = itemAt(groups, position)

    override fun getItemCount(): Int = groups.sumOf { it.getItemCount() }

    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = (0 until itemCount).asSequence().map { getItem(it) }.first { it.getLayout() == viewType }
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return item.createViewHolder(itemView) as VH
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        (getItem(position) as Item<VH>).bind(holder, position)
    }
}
