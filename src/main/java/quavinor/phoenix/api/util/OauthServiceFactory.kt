package quavinor.phoenix.api.util

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

import rx.schedulers.Schedulers

import quavinor.phoenix.api.postdetails.PostDetailsService

/**
 * Each call builds a new client and Retrofit instance. Comment data is parsed through
 * PostDetailsConverterFactory's Gson.
 */
fun createService(): PostDetailsService
{
    return Retrofit.Builder()
	    .baseUrl("https://oauth.reddit.com/")
	    .client(OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthHeaderInterceptor())
	        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build())
	    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
			    .addConverterFactory(PostDetailsConverterFactory().createConverterFactory())
	                .build()
                    .create<PostDetailsService>(PostDetailsService::class.java)
}
