/*
 * Supplies a Gson converter that builds CommentData by hand, so comment trees whose replies field
 * is sometimes an object and sometimes not still parse. createConverterFactory registers
 * ArrayObjectDualityDeserializer for CommentData. For each such value, Gson calls deserialize,
 * which reads the fields with defaults through parsePost and then builds the nested replies
 * through parseReplies. parseReplies recurses level by level and replaces every child's data with
 * a freshly parsed copy.
 */
package quavinor.phoenix.api.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

import quavinor.phoenix.api.comment.CommentListing
import quavinor.phoenix.api.comment.CommentListing.ListingData.ListingChild.CommentData
import quavinor.phoenix.api.query.Listing

class PostDetailsConverterFactory
{

	// Only CommentData gets custom handling; every other type, including the CommentListing
	// wrappers, uses Gson's default reflection.
	fun createConverterFactory():Converter.Factory
	{
		val gsonBuilder = GsonBuilder()
		gsonBuilder.registerTypeAdapter(CommentListing.ListingData.ListingChild.CommentData::class.java, ArrayObjectDualityDeserializer())

		return GsonConverterFactory.create(gsonBuilder.create())
	}

	// Typed for Any so it can be registered as a type adapter, but it always returns CommentData.
	internal class ArrayObjectDualityDeserializer : JsonDeserializer<Any>
    {
        @Throws(JsonParseException::class)
		override fun deserialize(json:JsonElement, typeOfT:Type, context:JsonDeserializationContext):Any
        {
            return deserializePost(json, typeOfT, context)
        }

        @Throws(JsonParseException::class)
        fun deserializePost(json:JsonElement, typeOfT:Type, context:JsonDeserializationContext):CommentListing.ListingData.ListingChild.CommentData
        {
            // Throws IllegalStateException when the element is an array or a primitive instead of
            // an object.
            val jsonObject = json.asJsonObject

            val post = parsePost(jsonObject)

            post.replies = parseReplies(jsonObject)

            return post
        }

        private fun parsePost(jsonObject: JsonObject): CommentData {
            // Every entry of children must be a JSON primitive, because asString throws for
            // objects and arrays.
            val childrenElements = ArrayList<String>()
            val childrenJsonList = if (jsonObject.has("children")) jsonObject.get("children").asJsonArray else JsonArray()
            for (jsonElement in childrenJsonList) {
                childrenElements.add(jsonElement.asString)
            }

            // A missing key falls back to an empty string, 0, false or null. A key present with a
            // JSON null value still reaches asString, asInt or a similar call, which throws for
            // most of these fields.
            val id = if (jsonObject.has("id")) jsonObject.get("id").asString else ""
            val name = if (jsonObject.has("name")) jsonObject.get("name").asString else ""
            // Absent gildings count as zero for all three kinds.
            val gildings = if (jsonObject.has("gildings")) parseGildings(jsonObject.get("gildings").asJsonObject) else Listing.ListingData.ListingChild.PostData.Gildings(0, 0, 0)
            val author = if (jsonObject.has("author")) jsonObject.get("author").asString else ""
            val score = if (jsonObject.has("score")) jsonObject.get("score").asInt else 0
            val createdUtc = if (jsonObject.has("created_utc")) jsonObject.get("created_utc").asLong else 0L
            // likes has three values: true, false, or null when the key is absent or holds JSON
            // null.
            val likes = if (jsonObject.has("likes")) (if (!jsonObject.get("likes").isJsonNull) jsonObject.get("likes").asBoolean else null) else null
            // Read as a string, so a boolean false becomes "false" and a number becomes its number
            // text.
            val edited = if (jsonObject.has("edited")) jsonObject.get("edited").asString else ""
            val subreddit = if (jsonObject.has("subreddit")) jsonObject.get("subreddit").asString else ""
            val saved = if (jsonObject.has("saved")) jsonObject.get("saved").asBoolean else false
            val body = if (jsonObject.has("body")) jsonObject.get("body").asString else ""
            val count = if (jsonObject.has("count")) jsonObject.get("count").asInt else 0
            return CommentData(id, name, gildings, author, score, createdUtc, likes, edited, subreddit, saved, body, count, childrenElements)
        }

        private fun parseReplies(jsonObject: JsonObject): CommentListing? {
            // Only an object is parsed; absent, null, primitive (such as "") or array replies give
            // null.
            if (jsonObject.has("replies") && !jsonObject.get("replies").isJsonNull && !jsonObject.get("replies").isJsonPrimitive && !jsonObject.get("replies").isJsonArray && jsonObject.get("replies").isJsonObject) {
                // Only JsonSyntaxException is swallowed. An IllegalStateException from a raw child
                // that is not an object still propagates.
                try {
                    // Gson with this deserializer fills the children first, so a leaf's "replies": ""
                    // does not fail the whole level. Each child's data is then rebuilt from the raw
                    // JSON at the same index, and its own replies are parsed recursively.
                    val replies = GsonBuilder().registerTypeAdapter(CommentData::class.java, this).create().fromJson<CommentListing>(jsonObject.get("replies"), CommentListing::class.java)
                    // orEmpty makes a missing data or children list loop zero times.
                    for ((index, childData) in replies.data?.children.orEmpty().withIndex())
                    {
                        // Index i of the parsed children matches index i of the raw children array
                        // because both come from the same JSON. The child data Gson built is
                        // replaced by parsePost's result.
                        val newJsonObj = jsonObject.get("replies").asJsonObject.get("data").asJsonObject.get("children").asJsonArray.get(index).asJsonObject.get("data").asJsonObject
                        childData.data = parsePost(newJsonObj)
                        // Recursion stops at a child whose replies is not an object, where
                        // parseReplies returns null.
                        childData.data?.replies = parseReplies(newJsonObj)
                    }
                    return replies
                } catch (e: JsonSyntaxException) {
                    // Replies that cannot be parsed are treated as absent
                }

            }
            return null
        }

        private fun parseGildings(jsonObject:JsonObject):Listing.ListingData.ListingChild.PostData.Gildings
        {
            // Each gid_ count defaults to 0 when absent, so Gildings(0, 0, 0) also stands for a
            // missing gildings object.
            val gids1 = if (jsonObject.has("gid_1")) jsonObject.get("gid_1").asInt else 0
            val gids2 = if (jsonObject.has("gid_2")) jsonObject.get("gid_2").asInt else 0
            val gids3 = if (jsonObject.has("gid_3")) jsonObject.get("gid_3").asInt else 0

            return Listing.ListingData.ListingChild.PostData.Gildings(gids1, gids2, gids3)
        }

    }
}
