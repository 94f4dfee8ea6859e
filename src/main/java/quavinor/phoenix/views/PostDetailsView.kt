/*
 * Shows one submission's media area, award counters, score, title and info line, all filled by
 * setData. setData picks exactly one MediaView mode from the submission's fields. onResume and
 * onPause forward lifecycle calls to that media view, so they should only come after setData.
 * onMeasure caps the height.
 */
package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import quavinor.phoenix.R
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.util.ViewUtils

class PostDetailsView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_post_details, this, true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced by an AT_MOST limit of 600dp in pixels, so the
        // content wraps up to that height and never grows past it.
        super.onMeasure(
            widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                ViewUtils.dpToPx(600), View.MeasureSpec.AT_MOST))
    }

    fun setData(model: Submission) {
        // The checks run in order. A "self" post shows its body as text, and a non-null
        // redditVideoUrl goes to the web view. Otherwise, non-video posts show gifUrl, else
        // imageUrl, and video posts show videoUrl, else url. For example, a video post with a null
        // videoUrl and a url ending in ".gifv" contains "gif" and goes to showGif.
        if (model.postType == "self") {
            findViewById<MediaView>(R.id.post_details_media_view).showText(model.body)
        } else {
            model.redditVideoUrl?.let {
                findViewById<MediaView>(R.id.post_details_media_view).showRedditMedia(it, model.redditVideoHeight, model.redditVideoWidth)
            } ?: run {
                if (!model.isVideo) {
                    model.gifUrl?.let {
                        findViewById<MediaView>(R.id.post_details_media_view).showGif(it)
                    } ?: run {
                        findViewById<MediaView>(R.id.post_details_media_view).showImage(model.imageUrl)
                    }
                } else {
                    model.videoUrl?.let {
                        findViewById<MediaView>(R.id.post_details_media_view).showVideo(it)
                    } ?: run {
                        // Throws if url is null on this branch.
                        if (model.url!!.contains("gif")) {
                            findViewById<MediaView>(R.id.post_details_media_view).showGif(model.url)
                        } else {
                            findViewById<MediaView>(R.id.post_details_media_view).showImage(model.url)
                        }
                    }
                }
            }
        }

        findViewById<RedditSilverView>(R.id.post_details_reddit_silver).setupView(model.silvers)
        findViewById<RedditGoldView>(R.id.post_details_reddit_gold).setupView(model.golds)
        findViewById<RedditPlatinumView>(R.id.post_details_reddit_platinum).setupView(model.platinums)
        findViewById<ScoreView>(R.id.post_details_score).setupView(model.score)
        // Throws if the title is null.
        ViewUtils.setMarkdownText(findViewById(R.id.post_details_title), model.title!!, false)
        findViewById<TextView>(R.id.post_details_submission_info).text = model.info

    }

    fun onResume() {
        findViewById<MediaView>(R.id.post_details_media_view).resume()
    }

    fun onPause() {
        findViewById<MediaView>(R.id.post_details_media_view).pause()

    }

}
