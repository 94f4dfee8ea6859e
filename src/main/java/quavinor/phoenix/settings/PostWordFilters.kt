package quavinor.phoenix.settings

/**
 * Data class for filtering posts with words
 */
data class PostWordFilters(
    var filters:MutableList<String>
)
