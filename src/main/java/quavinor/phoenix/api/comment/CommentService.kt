/*
 * Retrofit declaration of the comments request: subreddit and postId fill the path segments, and
 * the response parses as a list of CommentListing.
 */
package quavinor.phoenix.api.comment

import retrofit2.http.GET
import retrofit2.http.Path

import rx.Single

interface CommentService {

    @GET("r/{subredditPath}/comments/{postIdPath}/.json")
    fun oauthGetComments(
            @Path("subredditPath") subreddit: String,
            @Path("postIdPath") postId: String
    ): Single<List<CommentListing>>

    companion object

}
