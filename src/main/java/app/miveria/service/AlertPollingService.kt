package app.miveria.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.miveria.MiveRiaApp
import app.miveria.R
import app.miveria.data.ApiException
import app.miveria.data.EtaStatus
import app.miveria.notifications.Notifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background alerts: polls the stored household's ETA and alerts once per approach, with an
 * ongoing notification whose stop action turns the service off.
 */
class AlertPollingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null
    private var alerted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (application as MiveRiaApp).container
        if (intent?.action == ACTION_STOP) {
            container.preferences.alertsServiceEnabled = false
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, watchNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (pollJob?.isActive != true) {
            pollJob = scope.launch {
                while (isActive) {
                    val householdId = container.preferences.householdId ?: break
                    try {
                        val eta = container.apiClient.getEta(householdId)
                        val approaching = eta.status == EtaStatus.STATUS_APPROACHING
                        if (approaching && !alerted) container.notifications.showHouseholdAlert(eta)
                        alerted = approaching
                    } catch (error: ApiException) {
                        // Kept running: the next poll tries again.
                    }
                    delay(POLL_INTERVAL_MS)
                }
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun watchNotification() = NotificationCompat.Builder(this, Notifications.CHANNEL_WATCH)
        .setSmallIcon(R.drawable.ic_stat_truck)
        .setContentTitle(getString(R.string.notif_watch_title))
        .setContentText(getString(R.string.notif_watch_text))
        .setOngoing(true)
        .addAction(
            0,
            getString(R.string.notif_watch_stop),
            PendingIntent.getService(
                this,
                0,
                Intent(this, AlertPollingService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    companion object {
        const val ACTION_STOP = "app.miveria.action.STOP_ALERTS"
        private const val NOTIFICATION_ID = 2
        private const val POLL_INTERVAL_MS = 5_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AlertPollingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AlertPollingService::class.java))
        }
    }
}
