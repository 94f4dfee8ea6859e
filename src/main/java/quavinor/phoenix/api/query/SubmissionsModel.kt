package quavinor.phoenix.api.query

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.RelativeTime

typealias Submission = SubmissionsModel

/**
 * The submission list data
 *
 * @param submissionType the type of the post
 * @param comments number of comments in the thread
 * @param silvers number of silver gildings
 * @param golds number of gold gildings
 * @param platinums number of platinum gildings
 * @param score the rating of the post
 * @param edited if the post has been edited
 * @param thumbnail the thumbnail of the post if it exists
 * @param url URL for the post content
 * @param title the title of the post
 * @param body the selftext of the post if it exists
 * @param saved if the submission has been saved
 * @param domain the host of the posts url
 * @param imageUrl the image url
 * @param gifUrl the gif url
 * @param videoUrl the video url
 * @param redditVideoUrl the reddit video url
 * @param redditVideoHeight the height of the video
 * @param redditVideoWidth the width of the video
 * @param subreddit the subreddit the post is from
 * @param rawAuthor the author of the post
 * @param isVideo if it is a video
 * @param isNsfw if it is nsfw
 * @param date the time the post was created
 * @param hasSeen if the post has been seen
 * @param likes the vote on the post, null if there is none
 */
data class SubmissionsModel (
    val submissionType: Int,
    val comments: Int,
    val silvers: Int,
    val golds: Int,
    val platinums: Int,
    val score: Int,
    val edited: Boolean,
    val name: String,
    val id: String,
    val thumbnail: String?,
    val url: String?,
    val title: String?,
    val body: String?,
    var saved: Boolean,
    val domain: String?,
    val imageUrl: String?,
    val gifUrl: String?,
    val videoUrl: String?,
    val redditVideoUrl: String?,
    val redditVideoHeight: Int,
    val redditVideoWidth: Int,
    val subreddit: String,
    val rawAuthor: String,
    val date: Long,
    val isVideo: Boolean,
    val isNsfw: Boolean,
    var hasSeen: Boolean?,
    var likes: Boolean?,
    val linkId: String?,
    val permalink: String?,
    val archived: Boolean,
    val postType: String?
): Parcelable {
    /**
     * Every instance, including one rebuilt from a parcel, reads PhoenixApplication.instance
     * during construction, so that instance must be set before any model is created.
     */
    private val app = PhoenixApplication.instance
    val authorText = "by /u/$rawAuthor"
    /**
     * These strings are built once, when the object is constructed, and are not refreshed later. A
     * copy runs the constructor again and rebuilds them.
     */
    val authorAndTime: String = "by /u/$rawAuthor ${app.resources.getQuantityString(RelativeTime.getRelativeTimeStringRes(date), RelativeTime.getRelativeTimeValue(date), RelativeTime.getRelativeTimeValue(date))}"
    val dateAndSubreddit: String = "${app.resources.getQuantityString(RelativeTime.getRelativeTimeStringRes(date), RelativeTime.getRelativeTimeValue(date), RelativeTime.getRelativeTimeValue(date))} to /r/$subreddit"
    val commentsText: String = "$comments comments $domain"
    val visibility: Int = if(!edited) View.GONE else View.VISIBLE
    val info: String = "$authorAndTime to /r/$subreddit"
    /**
     * A true value in likes is an upvote, false is a downvote, and null is no vote, so isLiked and
     * isDisliked are both false when there is no vote.
     */
    val isLiked: Boolean
        get() = likes ?: false
    val isDisliked: Boolean
        get() = likes?.not() ?: false
    val hasVote: Boolean
        get() = likes != null

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans travel as one byte,
     * with any nonzero value read as true.
     */
    constructor(parcel: Parcel) : this(
        submissionType = parcel.readInt(),
        comments = parcel.readInt(),
        silvers = parcel.readInt(),
        golds = parcel.readInt(),
        platinums = parcel.readInt(),
        score = parcel.readInt(),
        edited = parcel.readByte() != 0.toByte(),
        name = parcel.readString() ?: "",
        id = parcel.readString() ?: "",
        thumbnail = parcel.readString(),
        url = parcel.readString(),
        title = parcel.readString(),
        body = parcel.readString(),
        saved = parcel.readByte() != 0.toByte(),
        domain = parcel.readString(),
        imageUrl = parcel.readString(),
        gifUrl = parcel.readString(),
        videoUrl = parcel.readString(),
        redditVideoUrl = parcel.readString(),
        redditVideoHeight = parcel.readInt(),
        redditVideoWidth = parcel.readInt(),
        subreddit = parcel.readString() ?: "",
        rawAuthor = parcel.readString() ?: "",
        date = parcel.readLong(),
        isVideo = parcel.readByte() != 0.toByte(),
        isNsfw = parcel.readByte() != 0.toByte(),
        hasSeen = parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        likes = parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        linkId = parcel.readString(),
        permalink = parcel.readString(),
        archived = parcel.readByte() != 0.toByte(),
        postType = parcel.readString()
    )

    /**
     * Returns a new model and leaves this one unchanged, even though hasSeen is a var.
     */
    fun withHasSeen(hasSeen: Boolean): SubmissionsModel = copy(hasSeen = hasSeen)

    companion object CREATOR : Parcelable.Creator<SubmissionsModel> {
        internal fun fromListingChild(wrapperDto: Listing.ListingData.ListingChild): SubmissionsModel {
            val preview = wrapperDto.data!!.preview
            val media = wrapperDto.data.media
            val crossPostList = wrapperDto.data.crosspostParentList?.firstOrNull()
            // Only "t3" maps to 0; every other kind maps to 1.
            val subType = when(wrapperDto.kind){
                "t1" -> 1
                "t3" -> 0
                else -> 1
            }
            // Removing "amp;" turns an escaped "&amp;" back into "&", so "a?x=1&amp;y=2" becomes
            // "a?x=1&y=2". Only the first preview image is used.
            val imageUrl = preview?.images
                    ?.get(0)
                    ?.source
                    ?.url
                    ?.replace("amp;","")
            val variants = preview?.images?.get(0)?.variants
            val gifUrl: String? = variants?.gif?.source?.url
            // The reddit video fields come from the first crosspost parent, while videoUrl comes
            // from this post's own media.
            val redditVideo = crossPostList?.secureMedia?.redditVideo

            // Any edited value other than the exact string "false" counts as edited. hasSeen
            // starts as null because a listing does not say whether the post has been seen.
            return SubmissionsModel(
                    subType,
                    wrapperDto.data.numComments,
                    wrapperDto.data.gildings?.gid1 ?: 0,
                    wrapperDto.data.gildings?.gid2 ?: 0,
                    wrapperDto.data.gildings?.gid3 ?: 0,
                    wrapperDto.data.score,
                    (wrapperDto.data.edited != "false"),
                    wrapperDto.data.name ?: "",
                    wrapperDto.data.id ?: "",
                    wrapperDto.data.thumbnail,
                    wrapperDto.data.url,
                    wrapperDto.data.title,
                    wrapperDto.data.body ?: wrapperDto.data .selftext,
                    wrapperDto.data.isSaved,
                    wrapperDto.data.domain,
                    imageUrl,
                    gifUrl,
                    media?.redditVideo?.fallbackUrl,
                    redditVideo?.fallbackUrl,
                    redditVideo?.height ?: 0,
                    redditVideo?.width ?: 0,
                    wrapperDto.data.subreddit ?: "",
                    wrapperDto.data.author ?: "",
                    wrapperDto.data.createdUtc,
                    wrapperDto.data.isVideo,
                    wrapperDto.data.over18,
                    null,
                    wrapperDto.data.likes,
                    wrapperDto.data.linkId,
                    wrapperDto.data.permalink,
                    wrapperDto.data.archived,
                    wrapperDto.data.postHint
            )
        }

        override fun createFromParcel(parcel: Parcel) = SubmissionsModel(parcel)

        override fun newArray(size: Int) = arrayOfNulls<SubmissionsModel>(size)
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field, so
     * any added or moved property has to change both places together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(submissionType)
        parcel.writeInt(comments)
        parcel.writeInt(silvers)
        parcel.writeInt(golds)
        parcel.writeInt(platinums)
        parcel.writeInt(score)
        parcel.writeByte(if (edited) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(thumbnail)
        parcel.writeString(url)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeByte(if (saved) 1 else 0)
        parcel.writeString(domain)
        parcel.writeString(imageUrl)
        parcel.writeString(gifUrl)
        parcel.writeString(videoUrl)
        parcel.writeString(redditVideoUrl)
        parcel.writeInt(redditVideoHeight)
        parcel.writeInt(redditVideoWidth)
        parcel.writeString(subreddit)
        parcel.writeString(rawAuthor)
        parcel.writeLong(date)
        parcel.writeByte(if (isVideo) 1 else 0)
        parcel.writeByte(if (isNsfw) 1 else 0)
        // writeValue is used for these two nullable Booleans so that null comes back as null
        // rather than false.
        parcel.writeValue(hasSeen)
        parcel.writeValue(likes)
        parcel.writeString(linkId)
        parcel.writeString(permalink)
        parcel.writeByte(if (archived) 1 else 0)
        parcel.writeString(postType)
    }

    override fun describeContents(): Int = 0
}
