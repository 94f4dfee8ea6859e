/*
 * Gson target for the about response, whose details sit under a top-level "data" object.
 */
package quavinor.phoenix.api.sidebar

import com.google.gson.annotations.SerializedName

class SubredditAboutResponse
{

    // Stays null when the response has no data key.
    @SerializedName("data")
    var data: SubredditDetails? = null

    class SubredditDetails
    {
        @SerializedName("display_name")
        var displayName: String? = null

        @SerializedName("title")
        var title: String? = null

        @SerializedName("header_img")
        var headerImg: String? = null

        @SerializedName("public_description")
        var publicDescription: String? = null

        // The numeric and boolean fields keep their defaults of 0 or false when their keys are
        // absent.
        @SerializedName("subscribers")
        var subscribers: Int = 0

        @SerializedName("active_user_count")
        var activeUserCount: Int = 0

        // Stored as an Int, unlike the Long createdUtc read in PostDetailsConverterFactory.
        @SerializedName("created_utc")
        var createdUtc: Int = 0

        @SerializedName("over18")
        var over18: Boolean = false
    }
}
