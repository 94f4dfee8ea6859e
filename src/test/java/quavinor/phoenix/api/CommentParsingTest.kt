/*
 * Runs JSON through the converter that PostDetailsConverterFactory gives Retrofit and checks the
 * resulting CommentListing trees. Small builders assemble listings and things as raw JSON strings.
 * The cases cover replies nested at several levels, a "more" entry, absent fields and their
 * defaults, and the three values of likes.
 */
package quavinor.phoenix.api

import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import quavinor.phoenix.api.comment.CommentListing
import quavinor.phoenix.api.comment.CommentListing.ListingData.ListingChild.CommentData
import quavinor.phoenix.api.util.PostDetailsConverterFactory
import retrofit2.Retrofit

/** The comment service's converter (PostDetailsConverterFactory): nested replies, missing fields, the three vote states. */
class CommentParsingTest {

    companion object {
        /** A comment listing as the app's comment service reads it. */
        fun parse(json: String): CommentListing = Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(PostDetailsConverterFactory().createConverterFactory()).build()
                .responseBodyConverter<CommentListing>(CommentListing::class.java, arrayOf())
                .convert(ResponseBody.create(MediaType.parse("application/json"), json))!!

        /**
         * Joins the already-built child strings into a Listing's children array.
         */
        fun listing(vararg children: String) = """{"kind":"Listing","data":{"children":[${children.joinToString(",")}]}}"""

        /**
         * The data argument is pasted inside braces as-is, so it must be a fragment of valid JSON
         * members.
         */
        fun thing(kind: String, data: String) = """{"kind":"$kind","data":{$data}}"""
    }

    /**
     * Unwraps the children and fails with a NullPointerException if any level is missing.
     */
    private fun CommentListing.kids(): List<CommentData> = data!!.children!!.map { it.data!! }

    @Test
    fun repliesNestAtEveryLevel() {
        // Three top-level comments: a holds b (which holds leaf c) and a "more" entry; d has null
        // replies and e has an empty array.
        val parsed = parse(listing(
                thing("t1", """"id":"a","name":"t1_a","body":"top","replies":""" + listing(
                        thing("t1", """"id":"b","name":"t1_b","body":"middle","replies":""" + listing(
                                thing("t1", """"id":"c","name":"t1_c","body":"leaf","replies":"""""))),
                        thing("more", """"id":"m","name":"t1_m","parent_id":"t1_a","count":2,"children":["m","n"]"""))),
                thing("t1", """"id":"d","name":"t1_d","body":"second","replies":null"""),
                thing("t1", """"id":"e","name":"t1_e","body":"third","replies":[]""")))

        val (a, d, e) = parsed.kids()
        assertEquals(listOf("top", "second", "third"), listOf(a.body, d.body, e.body))
        // The "more" thing parses into the same CommentData type as a comment and is the second
        // child of a.
        val (b, more) = a.replies!!.kids()
        assertEquals("middle", b.body)
        val c = b.replies!!.kids().single()
        assertEquals("t1_c", c.name)
        assertNull(c.replies) // a leaf's replies are ""
        // null and [] for replies both come out as null, the same as the empty string.
        assertNull(d.replies)
        assertNull(e.replies)
        // The "more" entry has no body, so it gets the empty string, while its count of 2 and its
        // child ids are kept.
        assertEquals(listOf("t1_m", "", 2, listOf("m", "n")), listOf(more.name, more.body, more.count, more.children))
    }

    @Test
    fun fieldsAndMissingFields() {
        val (full, bare) = parse(listing(
                thing("t1", """"id":"a","name":"t1_a","author":"ann","body":"text","score":-3,"created_utc":1500000000,
                    "edited":1500000060,"subreddit":"kotlin","saved":true,"gildings":{"gid_1":1,"gid_2":2,"gid_3":3}"""),
                thing("t1", """"id":"b","gildings":{"gid_2":4}""")))
                .kids()
        with(full) {
            // created_utc becomes a Long, while the numeric edited value comes out as the string
            // "1500000060".
            assertEquals(listOf("a", "t1_a", "ann", "text", -3, 1500000000L, "1500000060", "kotlin", true),
                    listOf(id, name, author, body, score, createdUtc, edited, subreddit, saved))
            assertEquals(listOf(1, 2, 3), listOf(gildings.gid1, gildings.gid2, gildings.gid3))
        }
        with(bare) {
            // Absent fields fall back to empty strings, zeros, false and an empty children list,
            // never to null.
            assertEquals(listOf("b", "", "", "", 0, 0L, "", "", false, 0, emptyList<String>()),
                    listOf(id, name, author, body, score, createdUtc, edited, subreddit, saved, count, children))
            // Only gid_2 is present, so the other two counts default to 0.
            assertEquals(listOf(0, 4, 0), listOf(gildings.gid1, gildings.gid2, gildings.gid3))
            assertNull(likes)
            assertNull(replies)
        }
        // A boolean edited value is kept as the string "false".
        assertEquals("false", parse(listing(thing("t1", """"id":"f","edited":false"""))).kids().single().edited)
    }

    @Test
    fun likesTakeThreeStates() {
        val likes = parse(listing(
                thing("t1", """"id":"u","likes":true"""),
                thing("t1", """"id":"d","likes":false"""),
                thing("t1", """"id":"n","likes":null"""),
                thing("t1", """"id":"r","replies":""" + listing(thing("t1", """"id":"rd","likes":false"""))))).kids()
        // An explicit null and an absent likes field both give null; only true and false are kept
        // as values.
        assertEquals(listOf(true, false, null, null), likes.map { it.likes })
        // A likes value inside a nested reply keeps its false, so nested comments are parsed the
        // same way as top-level ones.
        assertEquals(false, likes[3].replies!!.kids().single().likes)
    }
}
