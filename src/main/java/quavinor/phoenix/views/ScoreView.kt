/*
 * Renders a post score as white 12sp text on an oval background that is blue for negative scores
 * and orange otherwise.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication

class ScoreView(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    fun setupView(score: Int) {
        text = PhoenixApplication.getString(R.string.points).format(score)
        setTextColor(PhoenixApplication.getColor(R.color.white_text_primary))
        setTextSize(12f)

        // Zero counts as non-negative: a score of 0 gets orange, and a score of -1 gets blue.
        background = if (score < 0) {
            PhoenixApplication.getDrawable(R.drawable.oval_background_blue)
        } else {
            PhoenixApplication.getDrawable(R.drawable.oval_background_orange)
        }
    }

}
