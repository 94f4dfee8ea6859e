/*
 * Styles a spinner's drop-down rows: each row gets the primary colors, and the row at
 * selectedPosition gets secondary text on the dark primary background.
 */
package quavinor.phoenix.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication

class SubredditSpinnerAdapter(ctx: Context, resource: Int, subredditList: MutableList<String>) :
    ArrayAdapter<String>(ctx, resource, subredditList) {
    /**
     * The caller sets this, since nothing in the adapter changes it; it starts at the first row.
     */
    var selectedPosition = 0

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val dropDownView = super.getDropDownView(position, convertView, parent)

        val textView = dropDownView as TextView

        // Both colors are reset on every call because convertView may be a recycled row still
        // showing the selected style.
        textView.setTextColor(PhoenixApplication.getColor(R.color.white_text_primary))
        textView.setBackgroundColor(PhoenixApplication.getColor(R.color.colorPrimary))

        if (position == selectedPosition) {

            textView.setTextColor(PhoenixApplication.getColor(R.color.white_text_secondary))
            textView.setBackgroundColor(PhoenixApplication.getColor(R.color.colorPrimaryDark))
        }
        return textView
    }
}
