/*
 * Runs subreddit searches through SearchService and returns the decoded SubredditSearchResponse on
 * the main-thread scheduler. Every constructor argument has a default: Retrofit builds the service
 * on ApiUrls.oauth with a fresh OkHttpClient that has 30-second connect and read timeouts,
 * AuthHeaderInterceptor and a logging interceptor. SearchRepository() therefore needs no setup,
 * while a caller can pass its own service and schedulers.
 */
package quavinor.phoenix.api.search

import quavinor.phoenix.api.util.ApiUrls
import java.util.concurrent.TimeUnit

import quavinor.phoenix.api.util.AuthHeaderInterceptor

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SearchRepository(
        private val searchService: SearchService
        = Retrofit.Builder()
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
        .create(SearchService::class.java),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val ioScheduler: Scheduler = Schedulers.io())
{
    /**
     * The query is passed through unchanged, and Retrofit percent-encodes it into q. An empty
     * string still sends q= with no value.
     */
    fun search(query: String) : Observable<SubredditSearchResponse> {
        return searchService.oauthSubredditSearch(query)
                .observeOn(mainThread)
                .subscribeOn(ioScheduler)
    }
}
