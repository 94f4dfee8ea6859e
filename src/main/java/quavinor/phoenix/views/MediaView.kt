/*
 * Displays one post's media in a frame holding an image view, a video view, an expandable text
 * view and a web view. Each show method makes exactly one of the four visible and hides the other
 * three. Each show method first records the chosen MediaType, and resume and pause later read it
 * to decide whether there is a video to restart or pause. Images and GIFs share the same ImageView
 * and differ only in the loader used. Video playback goes through startVideo, which starts the
 * player and attaches the listeners that resize and loop it.
 */
package quavinor.phoenix.views

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import android.webkit.WebView
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ViewUtils

class MediaView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    enum class MediaType {
        IMAGE, GIF, VIDEO, TEXT, REDDIT_MEDIA
    }

    init {
        // The layout is attached to this frame, so the findViewById lookups below resolve against
        // its children; it must contain all four ids used here.
        LayoutInflater.from(context).inflate(R.layout.layout_media_view, this, true)
    }

    /**
     * Each show method sets this value, and resume and pause read it, so calling either of those
     * before any show method throws UninitializedPropertyAccessException.
     */
    private lateinit var mMediaType: MediaType

    fun showImage(url: String?) {
        mMediaType = MediaType.IMAGE

        ViewUtils.show(findViewById<ImageView>(R.id.post_details_image))
        ViewUtils.hide(findViewById<VideoView>(R.id.post_details_video))
        ViewUtils.hide(findViewById<ExpandableTextView>(R.id.post_details_body))
        ViewUtils.hide(findViewById<WebView>(R.id.post_details_webview))

        ViewUtils.loadImage(
            findViewById<ImageView>(R.id.post_details_image),
            PhoenixApplication.instance,
            url,
            null
        )
    }

    fun showRedditMedia(url: String?, height: Int, width: Int) {
        mMediaType = MediaType.REDDIT_MEDIA

        ViewUtils.hide(findViewById<ImageView>(R.id.post_details_image))
        ViewUtils.hide(findViewById<VideoView>(R.id.post_details_video))
        ViewUtils.hide(findViewById<ExpandableTextView>(R.id.post_details_body))
        ViewUtils.show(findViewById<WebView>(R.id.post_details_webview))

        // Width and height arrive in dp and are converted to pixels, so the web view takes the
        // media's own size and sits centred horizontally in the frame.
        val layoutParams = FrameLayout.LayoutParams(ViewUtils.dpToPx(width), ViewUtils.dpToPx(height), Gravity.CENTER_HORIZONTAL)
        findViewById<WebView>(R.id.post_details_webview).layoutParams = layoutParams

        findViewById<WebView>(R.id.post_details_webview).loadUrl(url)
    }

    fun showGif(url: String?) {
        mMediaType = MediaType.GIF

        ViewUtils.show(findViewById<ImageView>(R.id.post_details_image))
        ViewUtils.hide(findViewById<VideoView>(R.id.post_details_video))
        ViewUtils.hide(findViewById<ExpandableTextView>(R.id.post_details_body))
        ViewUtils.hide(findViewById<WebView>(R.id.post_details_webview))

        ViewUtils.loadGif(
            findViewById<ImageView>(R.id.post_details_image),
            PhoenixApplication.instance,
            url,
            null
        )
    }

    fun showVideo(url: String?) {
        mMediaType = MediaType.VIDEO

        ViewUtils.hide(findViewById<ImageView>(R.id.post_details_image))
        ViewUtils.show(findViewById<VideoView>(R.id.post_details_video))
        ViewUtils.hide(findViewById<ExpandableTextView>(R.id.post_details_body))
        ViewUtils.hide(findViewById<WebView>(R.id.post_details_webview))

        // A null URL leaves the video view visible, with nothing loaded and nothing started.
        url?.let {
            findViewById<VideoView>(R.id.post_details_video).setVideoURI(Uri.parse(url))
            startVideo()
        }
    }

    fun showText(text: String?) {
        mMediaType = MediaType.TEXT

        ViewUtils.hide(findViewById<ImageView>(R.id.post_details_image))
        ViewUtils.hide(findViewById<VideoView>(R.id.post_details_video))
        ViewUtils.show(findViewById<ExpandableTextView>(R.id.post_details_body))
        ViewUtils.hide(findViewById<WebView>(R.id.post_details_webview))

        // Throws NullPointerException when text is null, so callers must always pass a body.
        findViewById<ExpandableTextView>(R.id.post_details_body).setTextAsHtml(text!!)
    }

    fun resume() {
        // Restarts playback only in VIDEO mode, and each call goes through startVideo again, which
        // reattaches both listeners.
        if (mMediaType == MediaType.VIDEO) startVideo()
    }

    fun pause() {
        // Only VIDEO mode is paused; image, GIF, text and web content ignore the call.
        if (mMediaType == MediaType.VIDEO) findViewById<VideoView>(R.id.post_details_video).pause()
    }

    private fun startVideo() {
        findViewById<VideoView>(R.id.post_details_video).start()

        // Once the first frame renders, let the video view wrap its content height
        findViewById<VideoView>(R.id.post_details_video).setOnInfoListener { _, what, _ ->
            return@setOnInfoListener if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                val lParams = findViewById<VideoView>(R.id.post_details_video).layoutParams
                lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<VideoView>(R.id.post_details_video).layoutParams = lParams
                // Returning true reports the rendering-start event as handled; every other info
                // event returns false and is left unhandled here.
                true
            } else {
                false
            }
        }

        // Loop playback
        findViewById<VideoView>(R.id.post_details_video).setOnCompletionListener {
            findViewById<VideoView>(R.id.post_details_video).start()
        }
    }
}
