/*
 * Gson model for a subreddit search result: data.children lists one SearchChild per match, and
 * each one wraps a Subreddit with its name, subscriber count, description, subscription flag and
 * URL.
 */
package quavinor.phoenix.api.search

import com.google.gson.annotations.SerializedName

class SubredditSearchResponse {
    @SerializedName("data")
    val data: SearchData? = null

    class SearchData {
        @SerializedName("children")
        val children: List<SearchChild>? = null

        class SearchChild {
            @SerializedName("data")
            val data: Subreddit? = null

            class Subreddit {
                @SerializedName("display_name")
                val displayName: String? = null

                /**
                 * Stays 0 when the key is absent.
                 */
                @SerializedName("subscribers")
                val subscribers: Int = 0

                @SerializedName("public_description")
                val publicDescription: String? = null

                /**
                 * Nullable, so a missing or null key stays null rather than becoming false.
                 */
                @SerializedName("user_is_subscriber")
                val userIsSubscriber: Boolean? = null

                @SerializedName("url")
                val url: String? = null
            }
        }
    }
}
