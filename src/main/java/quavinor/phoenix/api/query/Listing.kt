/*
 * Gson-decoded tree for a JSON listing response: Listing holds data, whose children list holds one
 * ListingChild per item, and each child pairs a kind string with a PostData body. Every class
 * except Gildings has a no-argument constructor with defaults for all properties, so Gson builds
 * the object first and then writes only the keys that are present. The nested classes mirror
 * nested JSON objects one to one. No code here transforms values, so callers walk the nullable
 * chain data?.children?.get(i)?.data themselves.
 */
package quavinor.phoenix.api.query

import com.google.gson.annotations.SerializedName

class Listing {
    @SerializedName("data")
    val data: ListingData? = null

    /**
     * children is null when the key is missing and empty when the JSON array is empty, so callers
     * must handle both.
     */
    class ListingData {
        @SerializedName("children")
        val children: List<ListingChild>? = null

        /**
         * kind is kept as raw text, and nothing here checks it against which fields of data are
         * filled.
         */
        class ListingChild {
            @SerializedName("data")
            val data: PostData? = null

            @SerializedName("kind")
            val kind: String? = null

            /**
             * One class serves every item. A key absent from an item leaves its field at null, 0
             * or false, so reading a field the item lacks gives the default rather than an error.
             */
            class PostData {
                @SerializedName("gildings")
                val gildings: Gildings? = null

                @SerializedName("name")
                val name: String? = null

                @SerializedName("id")
                val id: String? = null

                @SerializedName("author")
                val author: String? = null

                @SerializedName("score")
                val score: Int = 0

                @SerializedName("created_utc")
                val createdUtc: Long = 0

                /**
                 * Nullable, so a JSON null or a missing key stays null and can be told apart from
                 * an explicit false.
                 */
                @SerializedName("likes")
                val likes: Boolean? = null

                /**
                 * Declared as text because Gson's String adapter turns a JSON boolean or number
                 * here into its text form; for example, false becomes "false".
                 */
                @SerializedName("edited")
                val edited: String? = null

                @SerializedName("subreddit")
                val subreddit: String? = null

                @SerializedName("over_18")
                val over18: Boolean = false

                @SerializedName("saved")
                val isSaved: Boolean = false

                @SerializedName("num_comments")
                val numComments: Int = 0

                @SerializedName("body")
                val body: String? = null

                @SerializedName("selftext")
                val selftext: String? = null

                @SerializedName("is_video")
                val isVideo: Boolean = false

                @SerializedName("preview")
                val preview: PostPreview? = null

                @SerializedName("media")
                val media: PostMedia? = null

                @SerializedName("title")
                val title: String? = null

                @SerializedName("thumbnail")
                val thumbnail: String? = null

                @SerializedName("url")
                val url: String? = null

                @SerializedName("domain")
                val domain: String? = null

                @SerializedName("link_id")
                val linkId: String? = null

                @SerializedName("permalink")
                val permalink: String? = null

                @SerializedName("archived")
                val archived: Boolean = false

                @SerializedName("post_hint")
                val postHint: String? = null

                /**
                 * Only the secure_media part of each crosspost parent is decoded, and every other
                 * key in those entries is ignored.
                 */
                @SerializedName("crosspost_parent_list")
                val crosspostParentList: List<SecureMediaWrapper>? = null

                class PostPreview {
                    @SerializedName("images")
                    val images: List<PreviewImage>? = null

                    /**
                     * source holds the full image URL. variants may hold a gif entry of the same
                     * PreviewImage shape, so a gif preview is read as variants.gif.source.url.
                     */
                    class PreviewImage {
                        @SerializedName("source")
                        val source: ImageSource? = null

                        @SerializedName("variants")
                        val variants: ImageVariants? = null

                        class ImageSource {
                            @SerializedName("url")
                            val url: String? = null
                        }

                        /**
                         * Recursive through PreviewImage, so a gif variant could itself carry
                         * variants; Gson stops wherever the JSON stops.
                         */
                        class ImageVariants {
                            @SerializedName("gif")
                            val gif: PreviewImage? = null
                        }
                    }
                }

                class PostMedia {
                    @SerializedName("reddit_video")
                    val redditVideo: RedditVideo? = null

                    /**
                     * Holds only the fallback URL, unlike RedditVideoDetails, which also decodes
                     * height and width.
                     */
                    class RedditVideo {
                        @SerializedName("fallback_url")
                        val fallbackUrl: String? = null
                    }
                }

                /**
                 * Unlike the other classes, it has no no-argument constructor, so Gson allocates
                 * it without running one and fills the three counts directly; a missing key leaves
                 * 0.
                 */
                class Gildings(@SerializedName("gid_1") val gid1: Int,
                               @SerializedName("gid_2") val gid2: Int,
                               @SerializedName("gid_3") val gid3: Int)

                class SecureMediaWrapper {
                    @SerializedName("secure_media")
                    val secureMedia: SecureMedia? = null

                    class SecureMedia {
                        @SerializedName("reddit_video")
                        val redditVideo: RedditVideoDetails? = null

                        /**
                         * height and width stay 0 when their keys are absent, so a 0 can come
                         * either from a missing key or from a JSON 0.
                         */
                        class RedditVideoDetails {
                            @SerializedName("fallback_url")
                            val fallbackUrl: String? = null

                            @SerializedName("height")
                            val height: Int = 0

                            @SerializedName("width")
                            val width: Int = 0
                        }
                    }
                }
            }
        }
    }
}
