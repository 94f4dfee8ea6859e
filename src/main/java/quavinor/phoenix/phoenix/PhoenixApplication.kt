/*
 * Application class that sets up process-wide state in onCreate and exposes it through its
 * companion: the instance, encrypted preferences, the viewed-submission DAO and the color
 * provider. It also queues message checking when someone is logged in. The companion's resource
 * helpers all read instance, so they can only be called after onCreate has assigned it.
 */
package quavinor.phoenix.phoenix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.room.Room
import androidx.work.WorkManager
import com.securepreferences.SecurePreferences
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.home.ViewedSubmissionDatabase
import quavinor.phoenix.home.ViewedSubmissionDatabaseHolder
import quavinor.phoenix.main.MainActivity
import quavinor.phoenix.messages.NewMessagesWorker
import quavinor.phoenix.settings.ColorProvider
import quavinor.phoenix.settings.ThemeColors

class PhoenixApplication : Application() {

    companion object {
        /**
         * Assigned only in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PhoenixApplication
            private set

        lateinit var securePrefs: SecurePreferences

        fun getString(@StringRes stringRes: Int): String = instance.getString(stringRes)

        fun getColor(@ColorRes colorRes: Int): Int = ContextCompat.getColor(instance, colorRes)

        /**
         * The !! turns a missing drawable into an exception instead of a null result.
         */
        fun getDrawable(@DrawableRes drawableRes: Int) = ContextCompat.getDrawable(instance, drawableRes)!!

        /**
         * Converts density-independent pixels to pixels for the current screen; for example, 8dp
         * at a density of 2.0 gives 16.0.
         */
        fun dpToPx(dp: Float) = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                instance.resources.displayMetrics
        )

        fun startMainActivity(activity: Activity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
            // finishAffinity finishes this activity and the ones below it in the task that share
            // its affinity, leaving the newly started main screen as the root.
            androidx.core.app.ActivityCompat.finishAffinity(activity)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because the companion helpers read it.
        instance = this

        securePrefs = SecurePreferences(applicationContext, "", "supah_secure_prefs")

        ViewedSubmissionDatabaseHolder.viewedSubmissionDao = Room.databaseBuilder(
                this,
                ViewedSubmissionDatabase::class.java,
                "viewed_submission_data.db"
        ).fallbackToDestructiveMigration().build().getViewedSubmissionDao()

        // Message checking is queued only when an account is already logged in at process start.
        if (AccountHolder.accountManager.isLoggedIn) {
            WorkManager.getInstance().enqueue(NewMessagesWorker.factory)
        }

        ThemeColors.colorProvider = ColorProvider(this)
    }
}
