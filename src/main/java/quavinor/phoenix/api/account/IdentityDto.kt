package quavinor.phoenix.api.account

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user, as api/v1/me returns it. createdUtc is in seconds.
 */
class IdentityDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("created_utc")
        val createdUtc: Long,
        @SerializedName("link_karma")
        val linkKarma: Int,
        @SerializedName("comment_karma")
        val commentKarma: Int
)
