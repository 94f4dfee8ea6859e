/*
 * Fetches the comments of one post away from the main thread and hands back only the comment
 * listing.
 */
package quavinor.phoenix.api.comment

import quavinor.phoenix.api.util.createService

import rx.Scheduler
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CommentRepository(
        private val service: CommentService = createService(),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val ioScheduler: Scheduler = Schedulers.io()
) {
    /**
     * The request runs on ioScheduler and the result or error arrives on mainThread. If the
     * response has fewer than two listings, map throws, and that error reaches the subscriber.
     */
    fun getComments(subreddit: String, postId: String): Single<CommentListing> =
            service
                    .oauthGetComments(subreddit, postId)
                    // the second listing of the response holds the comments
                    .map { it[1] }
                    .observeOn(mainThread)
                    .subscribeOn(ioScheduler)
}
