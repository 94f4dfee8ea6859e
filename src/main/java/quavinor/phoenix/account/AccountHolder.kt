/*
 * Process-wide single AccountManager, created the first time AccountHolder is accessed.
 */
package quavinor.phoenix.account

object AccountHolder {

    val accountManager = AccountManager()
}
