/*
 * Gson target for one page of messages, nested as data, then children, then each child's
 * MessageData. SerializedName maps the JSON keys onto the fields, such as was_comment to
 * wasComment and dest to destination. The classes have no-arg constructors, so Gson runs the field
 * initializers: an absent key leaves a string null, a flag false, or createdUtc at 0L.
 */
package quavinor.phoenix.api.repository

import com.google.gson.annotations.SerializedName

class MessageListing {
    @SerializedName("data")
    val data: ListingData? = null

    class ListingData {
        @SerializedName("children")
        val children: List<ListingChild>? = null

        class ListingChild {
            @SerializedName("data")
            val data: MessageData? = null

            class MessageData {
                @SerializedName("subject")
                val subject: String? = null

                @SerializedName("author")
                val author: String? = null

                @SerializedName("name")
                val name: String? = null

                @SerializedName("new")
                val isNew: Boolean = false

                @SerializedName("was_comment")
                val wasComment: Boolean = false

                @SerializedName("body")
                val body: String? = null

                @SerializedName("dest")
                val destination: String? = null

                @SerializedName("created_utc")
                val createdUtc: Long = 0L

                @SerializedName("id")
                val id: String? = null
            }
        }
    }

}
