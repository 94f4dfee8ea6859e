/*
 * Retrofit endpoint for subreddit search. The text goes in the q query, and Gson decodes the JSON
 * into SubredditSearchResponse.
 */
package quavinor.phoenix.api.search

import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

interface SearchService {

    companion object

    @GET("subreddits/search/.json")
    fun oauthSubredditSearch(@Query("q") query: String): Observable<SubredditSearchResponse>
}
