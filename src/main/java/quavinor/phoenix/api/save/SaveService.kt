/*
 * Retrofit endpoints that save or unsave an item. The name goes in the id query, and only success
 * or error comes back.
 */
package quavinor.phoenix.api.save

import retrofit2.http.POST
import retrofit2.http.Query

import rx.Completable

interface SaveService {

    companion object

    @POST("api/save")
    fun oauthSave(@Query("id") name: String): Completable

    @POST("api/unsave")
    fun oauthUnsave(@Query("id") name: String): Completable
}
