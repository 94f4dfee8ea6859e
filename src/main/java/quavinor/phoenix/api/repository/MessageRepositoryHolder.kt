/*
 * Holds one MessageRepository, built with its default client and schedulers and shared by callers.
 */
package quavinor.phoenix.api.repository

object MessageRepositoryHolder {
    val repository = MessageRepository()
}
