/*
 * Declares the one GET for a subreddit's about.json, with the path segment inserted unescaped
 * because encoded is true.
 */
package quavinor.phoenix.api.sidebar

import retrofit2.http.GET
import retrofit2.http.Path

import rx.Observable

/**
 * Retrofit client for sidebar calls
 */
interface SidebarService
{
    @GET("r/{subredditPath}/about.json")
    fun getSidebarForSubreddit(@Path("subredditPath", encoded = true) subredditPath: String): Observable<SubredditAboutResponse>

    companion object
}
