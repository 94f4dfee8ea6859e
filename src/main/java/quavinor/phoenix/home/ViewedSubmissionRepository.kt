package quavinor.phoenix.home

import io.reactivex.functions.Function
import rx.Completable
import rx.Scheduler
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Collections

class ViewedSubmissionRepository(
    private val viewedSubmissionDao: ViewedSubmissionDao = ViewedSubmissionDatabaseHolder.viewedSubmissionDao,
    private val ioScheduler: Scheduler = Schedulers.io(),
    private val mainThread: Scheduler = AndroidSchedulers.mainThread()
) {

    /**
     * In-memory copy of the ids. It ignores duplicate ids and keeps them in insertion order, and
     * is filled on IO threads while the main thread copies it, so every access holds its lock.
     */
    private val seenPostIds = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Loads the stored ids into memory when the repository is constructed.
     */
    init {
        viewedSubmissionDao.getAll()
            .map(Function<List<ViewedSubmissionEntity>, Boolean> { seenPostIds.addAll(it.map { it.id }) })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe()
    }

    /**
     * The list is copied when this is called, so later markViewed calls don't reach it.
     */
    fun loadSeenPostIds() =
        Single.just(synchronized(seenPostIds) { seenPostIds.toList() })
            .subscribeOn(ioScheduler)
            .observeOn(mainThread)

    /**
     * defer means nothing is written until subscribed. The id enters memory only after insert
     * returns without throwing.
     */
    fun markViewed(id: String) =
        Completable.defer { viewedSubmissionDao.insert(ViewedSubmissionEntity(id)); seenPostIds.add(id); Completable.complete() }
            .subscribeOn(ioScheduler)
}
