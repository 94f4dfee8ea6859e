package quavinor.phoenix.api.account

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

import quavinor.phoenix.api.me.TrophyFetchDto
import quavinor.phoenix.api.search.SubredditSearchResponse
import quavinor.phoenix.api.util.ApiUrls
import quavinor.phoenix.api.util.AuthHeaderInterceptor

/**
 * The signed-in user's own data. Results reach subscribers on mainThread.
 */
class AccountRepository(private val service: AccountService = Retrofit.Builder()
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
        .create<AccountService>(AccountService::class.java), private val mainThread: Scheduler = AndroidSchedulers.mainThread(), private val ioScheduler: Scheduler = Schedulers.io())
{

    val identity: Observable<IdentityDto>
        get() = service.oauthGetIdentity().observeOn(mainThread).subscribeOn(ioScheduler)

    val trophies: Observable<TrophyFetchDto>
        get() = service.oauthGetTrophies().observeOn(mainThread).subscribeOn(ioScheduler)

    /**
     * The subreddits the user is subscribed to, first 100.
     */
    fun getSubreddits(): Observable<SubredditSearchResponse> =
            service.oauthGetSubscribedSubreddits().observeOn(mainThread).subscribeOn(ioScheduler)
}
