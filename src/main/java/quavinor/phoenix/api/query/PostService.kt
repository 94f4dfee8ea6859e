/*
 * Retrofit interface for listing and vote requests, with each path resolved against the base URL
 * given to the Retrofit builder.
 */
package quavinor.phoenix.api.query

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

interface PostService {
    companion object

    /**
     * encoded = true keeps slashes in subredditPath unescaped, so r/android becomes two path
     * segments. Kotlin fills the limit default at the call site before Retrofit sees the call, so
     * every request carries limit=25 unless a caller passes another value.
     */
    @GET("{subredditPath}/{sortPath}.json")
    fun oauthGetPosts(@Path("subredditPath", encoded = true) subredditPath: String,
                      @Path("sortPath") sortPath: String,
                      @Query("sort") sort: String,
                      @Query("t") time: String,
                      @Query("after") after: String,
                      @Query("limit") limit: String = "25"): Observable<Listing>

    @POST("api/vote")
    fun oauthVote(@Query("id") itemId: String,
                  @Query("dir") direction: Int) : Observable<ResponseBody>
}
