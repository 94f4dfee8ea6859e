/*
 * Shared view helpers for image loading, keyboard control, markdown text, error shaking and
 * visibility animations. The visibility helpers keep visibility and alpha paired: show means
 * VISIBLE at alpha 1, hide means GONE at alpha 0, and makeInvisible means INVISIBLE at alpha 0.
 * The fade, slide and reveal helpers call these at the start and end of each animation, so a view
 * ends in one of those three states. Each fade and slide runs an optional callback only when its
 * animation ends; a cancelled fade never runs it.
 */
package quavinor.phoenix.util

import android.animation.Animator
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import ru.noties.markwon.Markwon

object ViewUtils {

fun loadImage(view: ImageView, context: Context, url: String?, @DrawableRes placeholder: Int?) = with(view) {
    // Without a placeholder the request uses default options, so nothing is drawn until the image
    // arrives.
    val options = if (placeholder != null) RequestOptions().placeholder(placeholder) else RequestOptions()
    Glide.with(context)
            .load(url)
            .apply(options)
            .into(this)
}

fun loadGif(view: ImageView, context: Context, url: String?, @DrawableRes placeholder: Int?) = with(view) {
    val options = if (placeholder != null) RequestOptions().placeholder(placeholder) else RequestOptions()
    // asGif makes Glide decode the resource as an animated GIF rather than a still bitmap.
    Glide.with(context)
            .asGif()
            .load(url)
            .apply(options)
            .into(this)
}

fun showKeyboard(view: EditText) = with(view) {
    (PhoenixApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
}

fun hideKeyboard(view: EditText) = with(view) {
    (PhoenixApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun setMarkdownText(view: TextView, text: String, isClickable: Boolean) = with(view) {
    Markwon.setMarkdown(this, text)
    // Clearing the movement method stops the view from handling taps and scrolling inside the
    // text.
    if (!isClickable) {
        movementMethod = null
    }
}

fun shakeError(view: TextInputLayout) = with(view) {
    // Shakes only the error text view inside the layout, found by the Material library's
    // textinput_error id, not the whole field.
    val error = findViewById<View>(R.id.textinput_error)
    val shake = AnimationUtils.loadAnimation(context, R.anim.shake_right)
    error.startAnimation(shake)
}

// ANIMATOR UTILS
fun hide(view: View) = with(view) {
    // GONE releases the view's layout space, unlike the INVISIBLE state used by makeInvisible.
    visibility = View.GONE
    alpha = 0f
}

fun makeInvisible(view: View) = with(view) {
    visibility = View.INVISIBLE
    alpha = 0f
}

fun show(view: View) = with(view) {
    visibility = View.VISIBLE
    alpha = 1f
}

fun setVisible(view: View, isVisible: Boolean) = with(view) {
    if (isVisible) {
        show(view)
    } else {
        hide(view)
    }
}

fun fadeIn(view: View, duration: Long, delay: Long = 0, after: () -> Unit = { }) = with(view) {
    // show sets alpha to 1, so alpha is reset to 0 here to start the fade from fully transparent
    // while the view is already VISIBLE.
    show(view)
    alpha = 0f
    animate().let { animator ->
        animator.alpha(1f)
        animator.startDelay = delay
        animator.duration = duration
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                show(view)
                // The view's property animator is reused for every animate() call, so the listener
                // is removed to keep it from firing on later animations.
                animator.setListener(null)
                after()
            }

            // A cancelled fade leaves the view at its current alpha and skips the callback.
            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        animator.start()
    }
}

fun fadeOut(view: View, duration: Long, delay: Long = 0, after: () -> Unit = { }) = with(view) {
    // Forces a fully visible starting state, so a view that is already hidden still fades out
    // instead of jumping.
    show(view)
    alpha = 1f
    animate().let { animator ->
        animator.alpha(0f)
        animator.duration = duration
        animator.startDelay = delay
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Ends INVISIBLE, so the view keeps its layout space; fadeOutAndHide ends GONE
                // instead.
                makeInvisible(view)
                animator.setListener(null)
                after()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        animator.start()
    }
}

fun fadeOutAndHide(view: View, duration: Long, delay: Long = 0, after: () -> Unit = { }) = with(view) {
    show(view)
    alpha = 1f
    animate().let { animator ->
        animator.alpha(0f)
        animator.startDelay = delay
        animator.duration = duration
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                hide(view)
                animator.setListener(null)
                after()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        animator.start()
    }
}

fun slideIn(view: View, duration: Long, delay: Long = 0, after: () -> Unit = { }) = with(view) {
    // Starts offset by the view's own width and moves to its place, so the view enters from the
    // right; a view that has not been laid out has width 0 and does not move.
    val animate = TranslateAnimation(
            width.toFloat(),  // fromXDelta
            0f,  // toXDelta
            0f,  // fromYDelta
            0f) // toYDelta
    animate.duration = duration
    // fillAfter keeps the final translation on screen after the animation ends.
    animate.fillAfter = true
    // startOffset delays the start, and show runs in onAnimationStart, so the view stays in its
    // prior state during the delay.
    animate.startOffset = delay
    animate.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(arg0: Animation) {}

        override fun onAnimationStart(arg0: Animation) {
            show(view)
        }

        override fun onAnimationEnd(arg0: Animation) {
            after()
        }
    })
    startAnimation(animate)
}

fun slideOut(view: View, duration: Long, delay: Long = 0, after: () -> Unit = { }) = with(view) {
    // This moves only where the view is drawn; its layout position and touch area stay in place.
    val animate = TranslateAnimation(
            0f,  // fromXDelta
            width.toFloat(),  // toXDelta
            0f,  // fromYDelta
            0f) // toYDelta
    animate.duration = duration
    animate.fillAfter = true
    animate.startOffset = delay
    animate.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(arg0: Animation) {}

        override fun onAnimationStart(arg0: Animation) {
            show(view)
        }

        override fun onAnimationEnd(arg0: Animation) {
            makeInvisible(view)
            after()
        }
    })
    startAnimation(animate)
}

fun revealShow(view: View) = with(view) {
    // The radius max(width, height) reaches every corner from the centre; for a 100 by 60 view the
    // corner is about 58 px away, under the 100 px radius.
    val anim = ViewAnimationUtils.createCircularReveal(this, (right - left) / 2, (bottom - top) / 2, 0f, Math.max(width, height).toFloat())
    anim.interpolator = AccelerateDecelerateInterpolator()
    anim.duration = 200L
    anim.start()
}

fun revealHideAndGone(view: View) = with(view) {
    val anim = ViewAnimationUtils.createCircularReveal(this, (right - left) / 2, (bottom - top) / 2, Math.max(width, height).toFloat(), 0f)
    anim.interpolator = AccelerateDecelerateInterpolator()
    anim.duration = 200L
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator?) {

        }

        override fun onAnimationEnd(p0: Animator?) {
            // Once the circle shrinks to nothing the view is left INVISIBLE at alpha 0, keeping
            // its layout space.
            makeInvisible(view)
        }

        override fun onAnimationCancel(p0: Animator?) {

        }

        override fun onAnimationRepeat(p0: Animator?) {

        }
    })
    anim.start()
}

fun dpToPx(dp: Int): Int {
    val metrics = Resources.getSystem().displayMetrics
    // Uses the system display density and truncates the result, so 3 dp at density 1.5 gives 4.5,
    // which becomes 4 px.
    return (dp * metrics.density).toInt()
}
}
