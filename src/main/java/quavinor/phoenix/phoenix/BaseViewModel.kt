/*
 * Base view model that exposes one loading flag and one error message as LiveData for the view to
 * observe, and owns the Rx subscriptions its subclasses start. Subclasses wrap a Single,
 * Observable or Completable with the loading extensions and register the resulting subscription
 * through addSubscription, so it is cleared in onCleared.
 */
package quavinor.phoenix.phoenix

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.subscriptions.CompositeSubscription

abstract class BaseViewModel : ViewModel() {

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    /**
     * Protected so subclasses can post errors while observers only see the read-only errorMessage.
     */
    protected val errorState = MutableLiveData<String>()
    val errorMessage: LiveData<String> = errorState

    private val disposables: CompositeSubscription = CompositeSubscription()

    override fun onCleared() {
        // Clear all disposables on view model
        super.onCleared()
        disposables.clear()
    }

    protected fun <T> Single<T>.applyLoadingState(): Single<T> {
        // postValue is used because these callbacks may run off the main thread. The flag goes
        // true on subscribe and false on success or error.
        return this.doOnSubscribe { ->
            _loading.postValue(true)
        }.doOnError { _: Throwable ->
            _loading.postValue(false)
        }.doOnSuccess { _ ->
            _loading.postValue(false)
        }
    }

    /**
     * Loading stays true until the first item or an error arrives; a stream that completes without
     * emitting anything does not reset it.
     */
    protected fun <T> Observable<T>.applyLoadingState(): Observable<T> {
        return this.doOnSubscribe { ->
            _loading.postValue(true)
        }.doOnError { _: Throwable ->
            _loading.postValue(false)
        }.doOnNext { _ ->
            _loading.postValue(false)
        }
    }

    protected fun Completable.applyLoadingCompletable(): Completable {
        return doOnSubscribe { _ ->
            _loading.postValue(true)
        }.doOnError { _: Throwable ->
            _loading.postValue(false)
        }.doOnCompleted { ->
            _loading.postValue(false)
        }
    }

    /**
     * Returns the same subscription so callers can register it inline where they subscribe.
     */
    protected fun addSubscription(subscription: Subscription): Subscription {
        disposables.add(subscription)
        return subscription
    }
}
