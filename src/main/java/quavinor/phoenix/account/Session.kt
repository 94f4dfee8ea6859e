/*
 * Mutable holder of the tokens and user identity for one signed-in account.
 */
package quavinor.phoenix.account

data class Session(
    var accessToken: String,
    var refreshToken: String,
    var userId: String = "",
    var username: String = ""
)
