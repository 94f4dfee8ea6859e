package quavinor.phoenix.api.me

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's trophies, as api/v1/me/trophies returns them.
 */
class TrophyFetchDto(
        @SerializedName("data")
        val data: TrophiesData
) {
    class TrophiesData(
            @SerializedName("trophies")
            val trophies: List<Trophy>
    ) {
        class Trophy(
                @SerializedName("data")
                val data: TrophyData
        ) {
            class TrophyData(
                    @SerializedName("icon_70")
                    val imageUrl: String?,
                    @SerializedName("name")
                    val name: String?
            )
        }
    }
}
