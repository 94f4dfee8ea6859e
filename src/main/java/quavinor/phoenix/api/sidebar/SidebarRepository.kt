/*
 * Fetches a subreddit's about data through a Retrofit service and returns it as an Observable. The
 * request starts on the IO scheduler and its result is delivered on the main-thread scheduler.
 */
package quavinor.phoenix.api.sidebar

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

/**
 * Each constructor default can be replaced, for example with a fake service or immediate
 * schedulers. The default client allows 30 seconds each to connect and to read. It logs full
 * request and response bodies.
 */
class SidebarRepository(private val service: SidebarService = Retrofit.Builder()
        .baseUrl(ApiUrls.www)
        .client(OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .build())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create<SidebarService>(SidebarService::class.java),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(), private val ioScheduler: Scheduler = Schedulers.io())
{

    fun fetchSidebar(subReddit: String): Observable<SubredditAboutResponse>
    {
        // subscribeOn picks where the call starts and observeOn picks where results are emitted.
        // The name is inserted into the path unescaped, so a value containing slashes adds path
        // segments.
        return service.getSidebarForSubreddit(subReddit).observeOn(mainThread).subscribeOn(ioScheduler)
    }

}
