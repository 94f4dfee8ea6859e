/*
 * Keeps one SaveRepository built with defaults and hands that same instance to every caller of
 * getDefaultRepository.
 */
package quavinor.phoenix.api.save

object SaveRepositoryProvider {

    private val defaultRepository : SaveRepository = SaveRepository()

    fun getDefaultRepository(): SaveRepository {
        return defaultRepository
    }
}
