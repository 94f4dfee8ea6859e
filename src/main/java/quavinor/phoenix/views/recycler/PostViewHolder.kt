/*
 * Binds one Submission into a Groupie list row, filling in its award counts, score, title, author,
 * info lines, thumbnail and vote arrows. On each call, bindPost reads the viewed-posts preference
 * and the login state. It then sets the arrow state through setUpvoted, setDownvoted or
 * clearVotes, which stay public so they can also be called later with animate true. Click handlers
 * capture the model and position at bind time and forward them to the constructor callbacks. Every
 * view is looked up by id on each call instead of being cached.
 */
package quavinor.phoenix.views.recycler

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xwray.groupie.ViewHolder
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.query.Submission
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.RedditGoldView
import quavinor.phoenix.views.RedditPlatinumView
import quavinor.phoenix.views.RedditSilverView
import quavinor.phoenix.views.ScoreView

class PostViewHolder(
			view: View,
			private val onPostClicked: (Submission) -> Unit,
			private val onThumbnailClicked: (Submission) -> Unit,
			private var onLongClick: (Submission, Int) -> Unit,
			private val onUpvoteClicked: (Submission, Int) -> Unit,
			private val onDownvoteClicked: (Submission, Int) -> Unit
): ViewHolder(view) {


	/**
	 * The holder is reused for many posts, so every branch here writes both possible states (alpha
	 * 0.3 or 1.0, buttons enabled or disabled, some vote icon). That way nothing from an earlier
	 * post carries over.
	 */
	fun bindPost(model: Submission, position: Int) {

		itemView.findViewById<RedditSilverView>(R.id.post_reddit_silver)
			.setupView(model.silvers)
		itemView.findViewById<RedditGoldView>(R.id.post_reddit_gold)
			.setupView(model.golds)
		itemView.findViewById<RedditPlatinumView>(R.id.post_reddit_platinum)
			.setupView(model.platinums)
		itemView.findViewById<ScoreView>(R.id.post_score)
			.setupView(model.score)

		// The default is true, so viewed posts are dimmed unless the user has turned this setting
		// off.
		val showRead = Prefs.getBoolean(
			"SETTINGS_SHOW_VIEWED_POST_KEY",
			true
		)
		// Comparing with true makes a null hasSeen count as not seen.
		applyViewedAlpha(showRead, model.hasSeen == true)


		// disable voting if not logged in
		if (AccountHolder.accountManager.isLoggedIn) {
			// Enabling alone leaves any disabled icons from a previous bind in place. The vote
			// setters below each set both arrow icons, which replaces them.
			enableVoteButtons()
			// check if the logged in user previously voted
			// on this post
			if (model.hasVote) {
				if (model.isLiked) {
					// animate is false during binding, so a recycled row jumps straight to the
					// stored vote with no reveal animation. hasVote true with isLiked false is
					// read as a downvote.
					setUpvoted(false)
				} else {
					setDownvoted(false)
				}
			} else {
				clearVotes()
			}
		} else {
			disableVoteButtons()
		}


		itemView.findViewById<RelativeLayout>(R.id.post_item)
			.setOnLongClickListener {
				onLongClick.invoke(model, position)
				// Returning true consumes the long press, so the click listener below does not
				// also fire.
				true
			}

		itemView.findViewById<RelativeLayout>(R.id.post_item).setOnClickListener {
			onPostClicked.invoke(model)
			// This dims the row at once, without waiting for the model to change. It still
			// respects showRead, so with the setting off the alpha stays 1.0.
			applyViewedAlpha(showRead, true)
		}


		itemView.findViewById<ImageView>(R.id.post_upvote)
			.setOnClickListener {
				onUpvoteClicked.invoke(model, position)
			}
		itemView.findViewById<ImageView>(R.id.post_downvote)
			.setOnClickListener {
				onDownvoteClicked.invoke(model, position)
			}


		val view = itemView.findViewById<TextView>(R.id.post_title)
		ViewUtils.setMarkdownText(view, model.title!!,false)

		itemView.findViewById<TextView>(R.id.post_username).text = model.rawAuthor
		itemView.findViewById<TextView>(R.id.post_submission_info).text = model.dateAndSubreddit
		itemView.findViewById<TextView>(R.id.post_comments_and_domain).text = model.commentsText
		val thumbnail = itemView.findViewById<ImageView>(R.id.post_thumbnail)

		// set the default errorRes icon based upon the thumbnail type
		val errorRes = when (model.thumbnail) {
				"self"          -> R.drawable.ic_text_dark
				"nsfw"          -> R.drawable.ic_nsfw_red
				else            -> R.drawable.ic_link_dark
			}

		// The same model.thumbnail value is passed as the image source, with errorRes as the
		// fallback drawable.
		ViewUtils.loadImage(thumbnail, PhoenixApplication.instance, model.thumbnail, errorRes)


		// set on thumbnail clicked
		thumbnail.setOnClickListener {
			// The row is dimmed before the URL test, so tapping a thumbnail whose url lacks "http"
			// still marks it read even though nothing opens. The test is a substring match, so
			// https addresses pass too.
			applyViewedAlpha(showRead, true)
			// only open thumbnails that point to a web url
			if (model.url!!.contains("http")) {
				onThumbnailClicked(model)
			}
		}
	}


	/**
	 * Whitens the up arrow and darkens the down arrow. With animate true, the up background is
	 * revealed and the down background is hidden with an animation; otherwise the down background
	 * is just made invisible.
	 */
	fun setUpvoted(animate: Boolean) {
		// recolor buttons
		itemView.findViewById<ImageView>(R.id.post_upvote).setImageResource(R.drawable.ic_arrow_up_white)
		itemView.findViewById<ImageView>(R.id.post_downvote).setImageResource(R.drawable.ic_arrow_down_dark)
		// show hidden background
		ViewUtils.show(itemView.findViewById<View>(R.id.post_upvote_background))
		if (animate) {
			ViewUtils.revealShow(itemView.findViewById<View>(R.id.post_upvote_background))
			ViewUtils.revealHideAndGone(itemView.findViewById<View>(R.id.post_downvote_background))
		} else {
			ViewUtils.makeInvisible(itemView.findViewById<View>(R.id.post_downvote_background))
		}
	}


	/**
	 * This is the mirror of setUpvoted, with the roles of the up and down views swapped.
	 */
	fun setDownvoted(animate: Boolean) {
		// recolor buttons
		itemView.findViewById<ImageView>(R.id.post_upvote).setImageResource(R.drawable.ic_arrow_up_dark)
		itemView.findViewById<ImageView>(R.id.post_downvote).setImageResource(R.drawable.ic_arrow_down_white)
		// show hidden background
		ViewUtils.show(itemView.findViewById<View>(R.id.post_downvote_background))
		if (animate) {
			ViewUtils.revealShow(itemView.findViewById<View>(R.id.post_downvote_background))
			ViewUtils.revealHideAndGone(itemView.findViewById<View>(R.id.post_upvote_background))
		} else {
			ViewUtils.makeInvisible(itemView.findViewById<View>(R.id.post_upvote_background))
		}
	}


	/**
	 * Used on bind when the post has no vote. Both arrows are set to dark and both backgrounds
	 * hidden.
	 */
	fun clearVotes() {
		// recolor buttons
		itemView.findViewById<ImageView>(R.id.post_upvote).setImageResource(R.drawable.ic_arrow_up_dark)
		itemView.findViewById<ImageView>(R.id.post_downvote).setImageResource(R.drawable.ic_arrow_down_dark)
		// hide backgrounds
		ViewUtils.makeInvisible(itemView.findViewById<View>(R.id.post_upvote_background))
		ViewUtils.makeInvisible(itemView.findViewById<View>(R.id.post_downvote_background))
	}


	private fun enableVoteButtons() {
		itemView.findViewById<ImageView>(R.id.post_upvote).isEnabled = true
		itemView.findViewById<ImageView>(R.id.post_downvote).isEnabled = true
	}


	/**
	 * The disabled icons overwrite whatever vote coloring the row had before.
	 */
	private fun disableVoteButtons() {
		itemView.findViewById<ImageView>(R.id.post_upvote).isEnabled = false
		itemView.findViewById<ImageView>(R.id.post_downvote).isEnabled = false
		// set the disabled icons
		itemView.findViewById<ImageView>(R.id.post_upvote)
			.setImageResource(R.drawable.ic_arrow_up_disabled)
		itemView.findViewById<ImageView>(R.id.post_downvote)
			.setImageResource(R.drawable.ic_arrow_down_disabled)
	}

	/**
	 * Dimming needs both flags; for example, showViewed false with isViewed true still gives 1.0.
	 * The else branch restores full opacity so a recycled row does not stay dimmed.
	 */
	private fun applyViewedAlpha(showViewed: Boolean, isViewed: Boolean) {
		if (showViewed && isViewed) {
			itemView.findViewById<TextView>(R.id.post_title).alpha = 0.3f
			itemView.findViewById<TextView>(R.id.post_username).alpha = 0.3f
			itemView.findViewById<TextView>(R.id.post_submission_info).alpha = 0.3f
			itemView.findViewById<TextView>(R.id.post_comments_and_domain).alpha = 0.3f
		} else {
			itemView.findViewById<TextView>(R.id.post_title).alpha = 1.0f
			itemView.findViewById<TextView>(R.id.post_username).alpha = 1.0f
			itemView.findViewById<TextView>(R.id.post_submission_info).alpha = 1.0f
			itemView.findViewById<TextView>(R.id.post_comments_and_domain).alpha = 1.0f
		}
	}
}
