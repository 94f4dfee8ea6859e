package quavinor.phoenix.api.account

import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

import quavinor.phoenix.api.me.TrophyFetchDto
import quavinor.phoenix.api.search.SubredditSearchResponse

interface AccountService {

    @GET("api/v1/me")
    fun oauthGetIdentity(): Observable<IdentityDto>

    @GET("api/v1/me/trophies")
    fun oauthGetTrophies(): Observable<TrophyFetchDto>

    @GET("subreddits/mine/subscriber")
    fun oauthGetSubscribedSubreddits(@Query("limit") limit: String = "100"): Observable<SubredditSearchResponse>
}
