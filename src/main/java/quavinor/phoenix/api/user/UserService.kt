/*
 * Declares the paged user-listing GET that UserRepository calls with submitted/, comments/ or
 * saved/.
 */
package quavinor.phoenix.api.user

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

import quavinor.phoenix.api.query.Listing

interface UserService
{

    // Only submissionType is left unescaped. Retrofit drops the after parameter when it is null,
    // and limit defaults to "25".
    @GET("user/{userpath}/{submissionType}.json")
    fun oauthGetSubmissionsForUser(@Path("userpath") userpath: String, @Path("submissionType", encoded = true) submissionType: String, @Query("after") after: String?, @Query("limit") pageSize: String = "25"): Observable<Listing>

    companion object
}
