/*
 * Shows a platinum award count as formatted text. It hides the whole counter when the user
 * setting, which defaults to on, is off or when the count is zero or negative.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.util.ViewUtils

class RedditPlatinumView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_reddit_platinum, this, true)
    }

    fun setupView(numPlatinum: Int) {
        if (Prefs.getBoolean("SETTINGS_SHOW_REDDIT_PLATINUM_KEY", true)
            && numPlatinum > 0) {
            ViewUtils.show(findViewById(R.id.reddit_platinum_container))
            // The gilded string is a format pattern, and the count fills its single argument.
            findViewById<TextView>(R.id.reddit_platinum_text).text =
                PhoenixApplication.getString(R.string.gilded).format(numPlatinum)
        } else {
            ViewUtils.hide(findViewById(R.id.reddit_platinum_container))
        }
    }

}
