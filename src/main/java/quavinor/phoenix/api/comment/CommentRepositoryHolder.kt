/*
 * Holds one CommentRepository, built with its default service and schedulers and shared by
 * callers.
 */
package quavinor.phoenix.api.comment

object CommentRepositoryHolder {
    val repository = CommentRepository()
}
