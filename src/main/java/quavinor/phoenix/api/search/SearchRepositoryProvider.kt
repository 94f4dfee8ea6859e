/*
 * Holds a single SearchRepository built with all defaults, and getDefaultRepository returns that
 * same instance on every call.
 */
package quavinor.phoenix.api.search

object SearchRepositoryProvider {

    private val defaultRepository : SearchRepository = SearchRepository()

    fun getDefaultRepository(): SearchRepository {
        return defaultRepository
    }
}
