/*
 * Posts and cancels one app notification that opens the main screen at its messages section. The
 * public overload resolves the string resources and hands off to the private one. That one
 * registers the channel on Android O and later, then builds and posts under the fixed id 90000.
 * cancelNotification removes whatever sits under that same id, and a new notification replaces the
 * previous one instead of stacking.
 */
package quavinor.phoenix.phoenix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import quavinor.phoenix.R
import quavinor.phoenix.main.MainActivity

object NotificationHelper {

    fun showNotification(context: Context, @StringRes title: Int, @StringRes message: Int) {
        showNotification(context, context.getString(title), context.getString(message))
    }

    fun cancelNotification() {
        // Uses the application instance rather than a passed context, so
        // PhoenixApplication.onCreate must already have run.
        val manager = PhoenixApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(90000)
    }

    private fun showNotification(context: Context, title: String, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.phoenix_notification_channel_name)
            val description = context.getString(R.string.phoenix_notification_channel_desc)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("PHOENIX_CHANNEL_ID", name, importance)
            channel.description = description
            // Creating a channel that already exists is allowed and only updates its name and
            // description, so repeating this on each notification is fine.
            notificationManager.createNotificationChannel(channel)
            NotificationCompat.Builder(context, "PHOENIX_CHANNEL_ID")
        } else {
            // Before O there are no channels, so the builder takes no channel id.
            NotificationCompat.Builder(context)
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same PendingIntent
        // and refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).putExtra(
                        "INITIAL_FRAGMENT_KEY",
                        "MESSAGES_FRAGMENT"
                ),
                PendingIntent.FLAG_UPDATE_CURRENT)

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Auto-cancel removes the notification once the user taps it.
        builder.setSmallIcon(R.drawable.ic_phoenix)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)
        notificationManager.notify(90000, builder.build())
    }


}
