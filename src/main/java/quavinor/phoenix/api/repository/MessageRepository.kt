/*
 * Exposes the message endpoints as Rx calls: three listings (inbox, unread, sent) as
 * Single<MessageListing> and five write actions as Completable. Each method passes its arguments
 * unchanged to the matching MessageService call, subscribes it on ioScheduler and delivers its
 * result or error on mainThread. Nothing is sent until a caller subscribes, and each subscription
 * makes a fresh request. The class keeps no state beyond the service and the two schedulers.
 */
package quavinor.phoenix.api.repository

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
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Builds its own client for the OAuth host unless a service is passed in. The schedulers can also
 * be replaced, for example in tests. Its logger logs nothing: the requests carry the token, and
 * their query strings and answers carry the messages.
 */
class MessageRepository(
        private val service: MessageService =
                Retrofit.Builder()
                        .baseUrl(ApiUrls.oauth)
                        .client(OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .addInterceptor(AuthHeaderInterceptor())
                                .addInterceptor(HttpLoggingInterceptor().apply { this.level = HttpLoggingInterceptor.Level.NONE })
                                .build()
                        )
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(MessageService::class.java),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val ioScheduler: Scheduler = Schedulers.io()
) {

    // after is the listing cursor and goes straight into the query. The service adds limit "25",
    // so each call asks for one page of 25.
    fun getInbox(after: String): Single<MessageListing> =
            service
                    .oauthGetInbox(after)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    fun getUnread(after: String): Single<MessageListing> =
            service
                    .oauthGetUnread(after)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    fun getSent(after: String): Single<MessageListing> =
            service
                    .oauthGetSent(after)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    // id goes into the query string of the read_message POST. The Completable completes without a
    // value when the call succeeds and errors otherwise.
    fun readMessage(id: String): Completable =
            service
                    .oauthReadMessage(id)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    fun readAllMessages(): Completable =
            service
                    .oauthReadAllMessages()
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    // to, subject and text all travel as query parameters, so the message text ends up in the
    // request URL.
    fun sendMessage(to: String, subject: String, text: String): Completable =
            service
                    .oauthSendMessage(to, subject, text)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    fun deleteMessage(id: String): Completable =
            service
                    .oauthDeleteMessage(id)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)


    // parent goes unchanged into the thing_id query parameter, with text beside it.
    fun sendComment(parent: String, text: String): Completable =
            service
                    .oauthSendComment(parent, text)
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)

}
