// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

import android.view.View

/** One row; its layout resource doubles as its view type. */
abstract class Item<VH : ViewHolder> : Group {
    override var observer: (() -> Unit)? = null

    abstract fun getLayout(): Int

    /**
     * Lacks groupie's overload that also takes a payloads list.
     */
    abstract fun bind(viewHolder: VH, position: Int)

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = ViewHolder(itemView) as VH

    override fun getItemCount(): Int = 1

    override fun getItem(position: Int): Item<*> = this
}
