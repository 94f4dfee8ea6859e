/*
 * Draws a spinner over a background view and fades the two in or out together. The constructor
 * tints the spinner from the loadingSpinnerColor attribute. showLoading and hideLoading each pass
 * a duration of 150 to the ViewUtils fade helpers.
 */
package quavinor.phoenix.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ViewUtils

class LoadingView : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_loading_view, this, true)

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0)
        // When the attribute is unset the spinner uses colorPrimary.
        val colour = a.getColor(R.styleable.LoadingView_loadingSpinnerColor, PhoenixApplication.getColor(R.color.colorPrimary))

        // A single-colour state list gives the indeterminate animation the same tint in every
        // state.
        findViewById<ProgressBar>(R.id.loading_spinner).indeterminateTintList = ColorStateList.valueOf(colour)
        // The typed array must not be read after recycling, so this comes after the colour lookup.
        a.recycle()
    }

    fun showLoading() {
        ViewUtils.fadeIn(findViewById(R.id.loading_background), 150)
        ViewUtils.fadeIn(findViewById(R.id.loading_spinner), 150)
    }

    fun hideLoading() {
        ViewUtils.fadeOutAndHide(findViewById(R.id.loading_background), 150)
        ViewUtils.fadeOutAndHide(findViewById(R.id.loading_spinner), 150)
    }
}
