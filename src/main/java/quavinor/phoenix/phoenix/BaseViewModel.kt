package quavinor.phoenix.phoenix

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import rx.a_2
import rx.h_2
import rx.k

abstract class BaseViewModel : ViewModel() {

    /**
     * Written only with postValue, so it can be updated from background threads.
     */
    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    protected val errorState = MutableLiveData<String>()
    val errorMessage: LiveData<String> = errorState

    private val disposables: rx.i.b = rx.i.b()

    override fun onCleared() {
        // Clear all disposables on view model
        super.onCleared()
        disposables.c()
    }

    /**
     * The first handler posts true and the other two post false. The Throwable handler also resets
     * to false, so a failure does not leave loading stuck at true.
     */
    protected fun <T> h_2<T>.applyLoadingState(): h_2<T> {
        return this.a { ->
            _loading.postValue(true)
        }.a { _: Throwable ->
            _loading.postValue(false)
        }.b { _ ->
            _loading.postValue(false)
        }
    }

    protected fun a_2.applyLoadingCompletable(): a_2 {
        return b { _ ->
            _loading.postValue(true)
        }.a { _: Throwable ->
            _loading.postValue(false)
        }.a { ->
            _loading.postValue(false)
        }
    }

    /**
     * Returns the receiver so the call can be chained right after a subscribe.
     */
    protected fun k.addSubscription(): k {
        disposables.a(this)
        return this
    }
}
