/*
 * Retrofit declaration of the message endpoints, resolved against the client's base URL. The three
 * GET listings use relative paths and default limit to "25". The POST paths start with a slash, so
 * Retrofit resolves them from the host root. Each POST sends its arguments as query parameters
 * with no body and returns a Completable, which ignores any response body.
 */
package quavinor.phoenix.api.repository

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import rx.Completable
import rx.Single

interface MessageService {

    @GET("message/inbox/.json")
    fun oauthGetInbox(
            @Query("after") after: String,
            @Query("limit") limit: String = "25"
    ): Single<MessageListing>

    @GET("message/unread/.json")
    fun oauthGetUnread(
            @Query("after") after: String,
            @Query("limit") limit: String = "25"
    ): Single<MessageListing>

    @GET("message/sent/.json")
    fun oauthGetSent(
            @Query("after") after: String,
            @Query("limit") limit: String = "25"
    ): Single<MessageListing>

    @POST("/api/read_message")
    fun oauthReadMessage(
            @Query("id") id: String
    ): Completable

    @POST("/api/read_all_messages")
    fun oauthReadAllMessages(): Completable

    @POST("/api/compose")
    fun oauthSendMessage(
            @Query("to") to: String,
            @Query("subject") subject: String,
            @Query("text") text: String
    ): Completable

    @POST("/api/del_msg")
    fun oauthDeleteMessage(
            @Query("id") id: String
    ): Completable

    @POST("/api/comment")
    fun oauthSendComment(
            @Query("thing_id") parent: String,
            @Query("text") text: String
    ): Completable

    companion object
}
