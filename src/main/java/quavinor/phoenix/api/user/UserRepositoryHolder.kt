/*
 * Shares one default-configured UserRepository within the module, built on first access.
 */
package quavinor.phoenix.api.user

internal object UserRepositoryHolder
{
    val repository = UserRepository()
}
