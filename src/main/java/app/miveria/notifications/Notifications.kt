package app.miveria.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.miveria.MainActivity
import app.miveria.R
import app.miveria.data.EtaStatus
import app.miveria.util.AppFormat

/** Notification channels and the household alert. */
class Notifications(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannels() {
        manager.createNotificationChannels(
            listOf(
                channel(CHANNEL_ALERTS, R.string.notif_channel_alerts_name, R.string.notif_channel_alerts_desc, NotificationManager.IMPORTANCE_HIGH),
                channel(CHANNEL_DRIVER, R.string.notif_channel_driver_name, R.string.notif_channel_driver_desc, NotificationManager.IMPORTANCE_LOW),
                channel(CHANNEL_WATCH, R.string.notif_channel_watch_name, R.string.notif_channel_watch_desc, NotificationManager.IMPORTANCE_LOW),
            ),
        )
    }

    /** Posts the truck alert; a tap opens the app. */
    fun showHouseholdAlert(eta: EtaStatus) {
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_truck)
            .setContentTitle(AppFormat.alertTitle(eta))
            .setContentText(AppFormat.alertBody(eta))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(ALERT_NOTIFICATION_ID, notification)
    }

    private fun channel(id: String, name: Int, description: Int, importance: Int) =
        NotificationChannel(id, context.getString(name), importance).apply {
            this.description = context.getString(description)
        }

    companion object {
        const val CHANNEL_ALERTS = "alerts"
        const val CHANNEL_DRIVER = "driver"
        const val CHANNEL_WATCH = "watch"
        const val ALERT_NOTIFICATION_ID = 1
    }
}
