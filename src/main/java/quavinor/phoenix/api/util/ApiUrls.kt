package quavinor.phoenix.api.util

/**
 * The site's API hosts. The system properties phoenix.oauth.url and phoenix.www.url point them
 * elsewhere, e.g. at the API stand-in in stubs/ for tests and the start command.
 */
object ApiUrls {
    val oauth: String get() = System.getProperty("phoenix.oauth.url") ?: "https://oauth.reddit.com/"
    val www: String get() = System.getProperty("phoenix.www.url") ?: "https://www.reddit.com/"
}
