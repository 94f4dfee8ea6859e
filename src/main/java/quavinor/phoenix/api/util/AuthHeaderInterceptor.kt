/*
 * Adds a bearer token from the current session to each request. If the server answers 401 or 403,
 * it retries once with a token returned by AuthRepository.refreshToken().
 */
package quavinor.phoenix.api.util

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.account.AccountManager
import quavinor.phoenix.api.auth.AuthRepository

internal class AuthHeaderInterceptor(private val authRepository: AuthRepository = AuthRepository(), private val sessionManager: AccountManager = AccountHolder.accountManager) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain:Interceptor.Chain):Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
        // A missing session or token gives an empty token; the header is still sent.
        val token = sessionManager.session?.accessToken.orEmpty()
        requestBuilder.header("Authorization", "Bearer $token")
        val response = chain.proceed(requestBuilder.build())

        // Retry once with a refreshed token when the current one is rejected
        if (response.code() == 401 || response.code() == 403) {
            requestBuilder.header("Authorization", "Bearer " + authRepository.refreshToken())
            // The first response is closed before the retry so its body and connection are
            // released. The second response is returned whatever its code, so there is at most one
            // retry.
            response.close()
            return chain.proceed(requestBuilder.build())
        }

        return response
    }
}
