/*
 * Wraps PostService so callers can fetch listing pages and send votes as Observables whose results
 * arrive on the main-thread scheduler. getPosts turns the two enums into the text the endpoint
 * expects through sortPath and timePath, and it passes the subreddit and page cursor through
 * unchanged. The service and both schedulers are constructor arguments, so a caller can pass a
 * fake PostService and other schedulers instead of the built defaults.
 */
package quavinor.phoenix.api.query

import quavinor.phoenix.api.util.ApiUrls
import java.util.concurrent.TimeUnit

import quavinor.phoenix.api.query.PostRepository.SortMode.*
import quavinor.phoenix.api.query.PostRepository.TimeMode.*
import quavinor.phoenix.api.util.AuthHeaderInterceptor

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Same setup as the other repositories. Each default instance gets its own OkHttpClient, and
 * Level.BASIC logs only request lines and response codes.
 */
class PostRepository(
        private val service: PostService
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
        .create(PostService::class.java),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val ioScheduler: Scheduler = Schedulers.io()) {

    /**
     * Example: ("r/android", SORT_MODE_TOP, TIME_MODE_WEEK, "") requests
     * r/android/top.json?sort=top&t=week&after=&limit=25 under the base URL. The sort string fills
     * both the path segment and the sort query, and t is sent for every sort mode. No request goes
     * out until the Observable is subscribed.
     */
    fun getPosts(subreddit: String, sortMode: SortMode, timeMode: TimeMode, after: String): Observable<Listing> {
        return service.oauthGetPosts(subreddit, sortPath(sortMode), sortPath(sortMode), timePath(timeMode), after)
                .observeOn(mainThread)
                .subscribeOn(ioScheduler)
    }

    /**
     * dir goes out unchanged as the dir query value, and the raw response body is handed to the
     * caller unparsed.
     */
    fun vote(postId: String, dir: Int): Observable<ResponseBody> {
        return service.oauthVote(postId, dir)
                .observeOn(mainThread)
                .subscribeOn(ioScheduler)
    }

    /**
     * The when has no else branch, so adding a SortMode constant stops compilation here until the
     * new constant is mapped.
     */
    private fun sortPath(sortMode: SortMode) : String {
        return when (sortMode) {
            SORT_MODE_HOT -> "hot"
            SORT_MODE_NEW -> "new"
            SORT_MODE_RISING -> "rising"
            SORT_MODE_TOP -> "top"
        }
    }

    /**
     * Exhaustive in the same way as sortPath; each TimeMode maps to the lowercase word that
     * follows TIME_MODE_ in its name.
     */
    private fun timePath(timeMode: TimeMode) : String {
        return when (timeMode) {
            TIME_MODE_HOUR -> "hour"
            TIME_MODE_DAY -> "day"
            TIME_MODE_WEEK -> "week"
            TIME_MODE_MONTH -> "month"
            TIME_MODE_YEAR -> "year"
            TIME_MODE_ALL -> "all"
        }
    }
    
    enum class SortMode {
        SORT_MODE_HOT, SORT_MODE_NEW, SORT_MODE_RISING, SORT_MODE_TOP
    }
    
    enum class TimeMode {
        TIME_MODE_HOUR, TIME_MODE_DAY, TIME_MODE_WEEK, TIME_MODE_MONTH, TIME_MODE_YEAR, TIME_MODE_ALL
    }

    companion object {

    }
}
