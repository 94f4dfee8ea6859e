/*
 * Gson-mapped model of one comment listing: data holds children, each child wraps a CommentData,
 * and each CommentData's replies can hold another CommentListing, so a comment tree is a chain of
 * nested listings. CommentData fields carry no SerializedName, so their JSON keys follow the field
 * names and the Gson instance's naming policy.
 */
package quavinor.phoenix.api.comment

import com.google.gson.annotations.SerializedName
import quavinor.phoenix.api.query.Listing

class CommentListing {
    @SerializedName("data")
    val data: ListingData? = null

    class ListingData {
        @SerializedName("children")
        val children: List<ListingChild>? = null

        class ListingChild {
            @SerializedName("data")
            var data: CommentData? = null

            class CommentData(
                val id: String,
                val name: String,
                val gildings: Listing.ListingData.ListingChild.PostData.Gildings,
                val author: String,
                val score: Int,
                val createdUtc: Long,
                val likes: Boolean?,
                val edited: String,
                val subreddit: String,
                val saved: Boolean,
                val body: String,
                val count: Int,
                val children: List<String>,
                var replies: CommentListing? = null
            )
        }
    }
}
