/*
 * Holds one PostRepository built with all defaults, so every caller shares its service and HTTP
 * client.
 */
package quavinor.phoenix.api.query

object PostRepositoryProvider {

    private val defaultRepository : PostRepository = PostRepository()

    fun getDefaultRepository(): PostRepository {
        return defaultRepository
    }
}
