/*
 * Loads the account's identity and trophies from the repository as soon as it is constructed. It
 * exposes each as read-only LiveData. A failure only sets a fixed localized message in the
 * inherited error state and leaves the data streams untouched. The default constructor arguments
 * come from AccountHolder and AccountRepositoryProvider, and other instances can be passed in.
 */
package quavinor.phoenix.comments2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.account.AccountManager
import quavinor.phoenix.api.account.AccountRepository
import quavinor.phoenix.api.account.AccountRepositoryProvider
import quavinor.phoenix.api.account.IdentityDto
import quavinor.phoenix.api.me.TrophyFetchDto
import quavinor.phoenix.phoenix.BaseViewModel
import quavinor.phoenix.phoenix.PhoenixApplication

class ProfileViewModel(
        private val sessionManager: AccountManager = AccountHolder.accountManager,
        meRepository: AccountRepository =
            AccountRepositoryProvider.repository
): BaseViewModel() {

    /**
     * Kept private and mutable; the public identity property is the same object, typed read-only.
     */
    private val identityData = MutableLiveData<IdentityDto>()
    val identity: LiveData<IdentityDto> = identityData

    private val trophiesData = MutableLiveData<List<TrophyFetchDto.TrophiesData.Trophy>>()
    val trophies: LiveData<List<TrophyFetchDto.TrophiesData.Trophy>> = trophiesData

    /**
     * Both subscriptions begin here and are handed to addSubscription, so loading starts when the
     * fragment first touches profileViewModel.
     */
    init {
        addSubscription(meRepository.identity
                                .subscribe(::onIdentityData, ::onIdentityError))
        addSubscription(meRepository.trophies
                                .subscribe(::onTrophyData, ::onTrophyError))
    }

    private fun onIdentityData(me: IdentityDto) {
        // User info is saved before the value is published, so the account manager holds it by the
        // time observers receive the identity.
        sessionManager.saveUserInfo(me.id, me.name)
        identityData.value = me
    }

    /**
     * The throwable is ignored; only the fixed message is shown.
     */
    private fun onIdentityError(error: Throwable) {
        errorState.value = PhoenixApplication.getString(R.string.error_loading_profile)
    }

    private fun onTrophyData(trophies: TrophyFetchDto) {
        // Unwraps the nested list, which may be empty; the fragment hides the trophy row in that
        // case.
        trophiesData.value = trophies.data.trophies
    }

    private fun onTrophyError(error: Throwable) {
        errorState.value = PhoenixApplication.getString(R.string.error_loading_trophies)
    }
}
