/*
 * Fetches pages of a user's submitted posts, comments or saved items from the OAuth host, each as
 * an Observable of Listing. All three methods go through the one service call and differ only in
 * the path segment they pass. Every request gets an Authorization header from
 * AuthHeaderInterceptor and basic logging. Work starts on the IO scheduler and results arrive on
 * the main-thread scheduler.
 */
package quavinor.phoenix.api.user

import quavinor.phoenix.api.util.ApiUrls
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import quavinor.phoenix.api.query.Listing
import quavinor.phoenix.api.util.AuthHeaderInterceptor

/**
 * Interceptors run in the order added, so the logger runs inside AuthHeaderInterceptor's chain. It
 * therefore sees each attempt, including a retry after a 401 or 403.
 */
class UserRepository(private val service: UserService = Retrofit.Builder()
        .baseUrl(ApiUrls.oauth)
        .client(OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(AuthHeaderInterceptor())
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create<UserService>(UserService::class.java), private val mainThread: Scheduler = AndroidSchedulers.mainThread(), private val ioScheduler: Scheduler = Schedulers.io())
{

    fun getSubmissions(username: String, after: String): Observable<Listing>
    {
        // The segment ends in a slash and the service appends .json, so the path becomes
        // user/<name>/submitted/.json. The after value is the paging cursor, and the page size
        // stays at the service default of 25.
        return service.oauthGetSubmissionsForUser(username, "submitted/", after).observeOn(mainThread).subscribeOn(ioScheduler)
    }

    fun getComments(username: String, after: String): Observable<Listing>
    {
        // Same call as getSubmissions, with the comments/ segment.
        return service.oauthGetSubmissionsForUser(username, "comments/", after).observeOn(mainThread).subscribeOn(ioScheduler)
    }

    fun getSaved(username: String, after: String): Observable<Listing>
    {
        // Same call as getSubmissions, with the saved/ segment.
        return service.oauthGetSubmissionsForUser(username, "saved/", after).observeOn(mainThread).subscribeOn(ioScheduler)
    }

}
