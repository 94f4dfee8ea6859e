/*
 * Builds a CommentService against the OAuth host. It uses the same timeouts, auth interceptor and
 * basic logging as UserRepository, but takes its Gson converter from PostDetailsConverterFactory,
 * so comment data goes through that custom deserializer.
 */
package quavinor.phoenix.api.util

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

import rx.schedulers.Schedulers

import quavinor.phoenix.api.comment.CommentService

fun createService(): CommentService
{
    // Each call builds a new OkHttpClient, with its own connection pool, and a new Retrofit
    // instance.
    return Retrofit.Builder()
	    .baseUrl(ApiUrls.oauth)
	    .client(OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthHeaderInterceptor())
	        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build())
	    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
			    .addConverterFactory(PostDetailsConverterFactory().createConverterFactory())
	                .build()
                    .create<CommentService>(CommentService::class.java)
}
