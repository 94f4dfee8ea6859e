// Stand-in for the groupie library (not served by any registry): only the members this app calls.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

typealias GroupieViewHolder = ViewHolder
