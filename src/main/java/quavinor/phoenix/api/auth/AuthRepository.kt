package quavinor.phoenix.api.auth

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import rx.Completable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.account.AccountManager
import quavinor.phoenix.api.util.ApiUrls

/**
 * Talks to the token endpoint with the app's client id. It has no AuthHeaderInterceptor, since
 * that interceptor calls refreshToken.
 */
class AuthRepository(private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        .build(), private val accountManager: AccountManager = AccountHolder.accountManager, private val mainThread: Scheduler = AndroidSchedulers.mainThread(), private val ioScheduler: Scheduler = Schedulers.io())
{

    /**
     * Blocks, so it runs on the caller's thread. With a session the refreshed token is stored;
     * without one an anonymous token is returned and not stored, so no session appears. Any
     * failure gives "".
     */
    fun refreshToken(): String {
        val refreshToken = accountManager.session?.refreshToken
        return try {
            if (refreshToken.isNullOrEmpty()) {
                requestToken(FormBody.Builder()
                        .add("grant_type", "https://oauth.reddit.com/grants/installed_client")
                        .add("device_id", UUID.randomUUID().toString())
                        .build()).accessToken!!
            } else {
                val accessToken = requestToken(FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("refresh_token", refreshToken)
                        .build()).accessToken!!
                accountManager.updateAccessToken(accessToken)
                accessToken
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Exchanges the code from the login redirect for tokens and stores them as the session. The
     * request runs on ioScheduler; completion arrives on mainThread.
     */
    fun exchangeCode(code: String): Completable = Completable.fromAction {
        val tokens = requestToken(FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", "phoenix://oauth/code_return")
                .build())
        accountManager.saveTokens(tokens.accessToken!!, tokens.refreshToken ?: "")
    }.subscribeOn(ioScheduler).observeOn(mainThread)

    private fun requestToken(form: FormBody): TokenResponse {
        val request = Request.Builder()
                .url(ApiUrls.www + "api/v1/access_token")
                .header("Authorization", Credentials.basic("YOUR_REDDIT_CLIENT_ID", ""))
                .post(form)
                .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Token request failed: " + response.code())
            return Gson().fromJson(response.body()!!.charStream(), TokenResponse::class.java)
        }
    }

    private class TokenResponse(
            @SerializedName("access_token")
            val accessToken: String?,
            @SerializedName("refresh_token")
            val refreshToken: String?
    )
}
