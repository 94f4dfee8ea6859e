/*
 * Keeps the signed-in session in memory and mirrors its tokens, id and name to preferences so it
 * survives restarts; isLoggedIn just checks whether a session exists.
 */
package quavinor.phoenix.account

import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.Prefs

class AccountManager {

    var session: Session? = null
        protected set

    /**
     * A session is restored only when an access token was stored; a missing refresh token, id or
     * name falls back to an empty string.
     */
    init {
        if (Prefs.contains("ACCOUNT_ACCESS_TOKEN_KEY")) {
            session = Session(
                Prefs.getString("ACCOUNT_ACCESS_TOKEN_KEY", ""),
                Prefs.getString("ACCOUNT_REFRESH_TOKEN_KEY", ""),
                Prefs.getString("ACCOUNT_ID_KEY", ""),
                Prefs.getString("ACCOUNT_NAME_KEY", "")
            )
        }
    }

    fun saveTokens(accessToken: String, refreshToken: String) {
        Prefs.putString("ACCOUNT_ACCESS_TOKEN_KEY", accessToken)
        Prefs.putString("ACCOUNT_REFRESH_TOKEN_KEY", refreshToken)

        // Replaces the whole session, so userId and username return to empty in memory until
        // saveUserInfo runs, though the stored id and name are left in place.
        session = Session(accessToken, refreshToken)
    }

    fun saveUserInfo(userId: String, username: String) {
        Prefs.putString("ACCOUNT_ID_KEY", userId)
        Prefs.putString("ACCOUNT_NAME_KEY", username)
        // Preferences are written even with no session; the in-memory fields change only when one
        // exists.
        session?.userId = userId
        session?.username = username
    }

    fun updateAccessToken(accessToken: String) {
        Prefs.putString("ACCOUNT_ACCESS_TOKEN_KEY", accessToken)
        session?.accessToken = accessToken
    }

    fun clearSession() {
        PhoenixApplication.securePrefs.edit()
            .remove("ACCOUNT_ACCESS_TOKEN_KEY")
            .remove("ACCOUNT_REFRESH_TOKEN_KEY")
            .remove("ACCOUNT_NAME_KEY")
            .remove("ACCOUNT_ID_KEY")
            .apply()

        session = null
    }

    val isLoggedIn: Boolean get() = (session != null)
}
