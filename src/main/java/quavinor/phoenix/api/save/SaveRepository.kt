/*
 * Sends save and unsave requests for an item identified by name through SaveService, as
 * Completables whose completion or error is delivered on the main-thread scheduler. Both methods
 * share one pipeline: the service call, then observeOn(mainThread), then subscribeOn(ioScheduler);
 * only the endpoint differs. A Completable carries no response data, so callers learn only whether
 * the request succeeded.
 */
package quavinor.phoenix.api.save

import quavinor.phoenix.api.util.ApiUrls
import java.util.concurrent.TimeUnit

import quavinor.phoenix.api.util.AuthHeaderInterceptor

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Completable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Every argument has a default, so SaveRepository() builds its own Retrofit service and
 * OkHttpClient; callers may pass a SaveService and schedulers instead. Level.BASIC logs only
 * request lines and response codes.
 */
class SaveRepository(
        private val saveService: SaveService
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
        .create(SaveService::class.java),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val ioScheduler: Scheduler = Schedulers.io())
{

    /**
     * Example: save("x1") posts api/save?id=x1. The request goes out only when the Completable is
     * subscribed, and each new subscription sends it again.
     */
    fun save(name: String): Completable {
        return saveService.oauthSave(name)
                .observeOn(mainThread)
                .subscribeOn(ioScheduler)
    }

    /**
     * Mirrors save but uses api/unsave. Nothing here tracks saved state, so the request is sent
     * even for an item that was never saved.
     */
    fun unsave(name: String): Completable {
        return saveService.oauthUnsave(name)
                .observeOn(mainThread)
                .subscribeOn(ioScheduler)
    }
}
