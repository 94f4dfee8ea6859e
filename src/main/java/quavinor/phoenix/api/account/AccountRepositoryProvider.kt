package quavinor.phoenix.api.account

/**
 * One shared repository, created on first access of this object.
 */
object AccountRepositoryProvider {
    val repository = AccountRepository()
}
