package app.miveria.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.miveria.MiveRiaApp
import app.miveria.R
import app.miveria.data.ApiException
import app.miveria.data.TelemetryPoint
import app.miveria.notifications.Notifications
import app.miveria.util.AppFormat
import app.miveria.util.VisibleErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Driver route: a foreground service that sends each location fix as telemetry and records the
 * outcome in the preferences, where DriverViewModel's status loop reads it.
 */
class LocationTrackingService : Service(), LocationListener {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var token: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (token != null) return START_REDELIVER_INTENT
        token = intent?.getStringExtra(EXTRA_TOKEN) ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = NotificationCompat.Builder(this, Notifications.CHANNEL_DRIVER)
            .setSmallIcon(R.drawable.ic_stat_truck)
            .setContentTitle(getString(R.string.notif_service_title))
            .setContentText(getString(R.string.notif_service_text))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
                }
            }
        } catch (error: SecurityException) {
            stopSelf()
        }
        return START_REDELIVER_INTENT
    }

    override fun onLocationChanged(location: Location) {
        val token = token ?: return
        val point = TelemetryPoint(
            lat = location.latitude,
            lng = location.longitude,
            speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
            accuracyM = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            recordedAt = AppFormat.rfc3339(location.time),
        )
        val container = (application as MiveRiaApp).container
        val preferences = container.preferences
        scope.launch {
            try {
                container.apiClient.sendTelemetry(token, listOf(point))
                preferences.lastTelemetryAt = System.currentTimeMillis()
                preferences.lastTelemetryError = null
            } catch (error: ApiException) {
                preferences.lastTelemetryError = when {
                    error.code == VisibleErrorCodes.SESSION_ENDED -> VisibleErrorCodes.SESSION_ENDED
                    error.status == 0 -> VisibleErrorCodes.NETWORK
                    else -> VisibleErrorCodes.SERVER
                }
                if (error.code == VisibleErrorCodes.SESSION_ENDED) stopSelf()
            }
        }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TOKEN = "token"
        private const val NOTIFICATION_ID = 3
        private const val INTERVAL_MS = 10_000L
        private const val MIN_DISTANCE_M = 10f

        fun start(context: Context, token: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationTrackingService::class.java).putExtra(EXTRA_TOKEN, token),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }
    }
}
