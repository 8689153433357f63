/*
 * Returns a device location, or null, provided either fine or coarse location permission is held.
 * It tries enabled providers, preferring GPS over network, and first reads their cached fixes. The
 * newest cached fix is returned if it is under 90 seconds old. Otherwise a single fresh update is
 * requested with a 9-second timeout, and the cached fix, possibly stale or null, serves as the
 * fallback. The listener is removed after the first fix, on timeout, or on cancellation.
 */
package app.miveria.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object DeviceLocation {

    /**
     * This limits how long the fresh request may wait. When it expires, withTimeoutOrNull yields
     * null and cancels the request.
     */
    private const val TIMEOUT_MS = 9_000L

    /**
     * This is 90 seconds in nanoseconds, compared against elapsed realtime rather than wall-clock
     * time.
     */
    private const val FRESH_WINDOW_NANOS = 90_000_000_000L

    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    suspend fun current(context: Context): Location? {
        if (!hasPermission(context)) return null

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Order matters: only the first enabled provider that accepts the request, GPS when
        // available, is listened to for a fresh fix.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter {
                // A provider whose enabled check throws is treated as disabled instead of failing
                // the whole lookup.
                try {
                    manager.isProviderEnabled(it)
                } catch (error: Exception) {
                    false
                }
            }
        if (providers.isEmpty()) return null

        // Among the cached fixes, the one with the latest wall-clock time wins, whichever provider
        // it came from.
        val cached = lastKnown(manager, providers)
        if (cached != null && isFresh(cached)) return cached

        return freshLocation(manager, providers) ?: cached
    }

    private fun isFresh(location: Location): Boolean {
        val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        // A negative age, meaning a timestamp ahead of the current elapsed time, is not treated as
        // fresh.
        return age in 0..FRESH_WINDOW_NANOS
    }

    private suspend fun freshLocation(
        manager: LocationManager,
        providers: List<String>,
    ): Location? = withTimeoutOrNull(TIMEOUT_MS) {
        suspendCancellableCoroutine<Location?> { continuation ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    try {
                        // Unregistering first keeps this a one-shot request. The isActive check
                        // stops a late second callback or a post-timeout delivery from resuming
                        // twice.
                        manager.removeUpdates(this)
                    } catch (securityError: SecurityException) {
                    }
                    if (continuation.isActive) continuation.resume(location)
                }

                // These overrides are intentionally empty; only onLocationChanged matters.
                @Deprecated("Requerido por la interfaz en API < 30")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }

                @Deprecated("Requerido por la interfaz en API < 30")
                override fun onProviderEnabled(provider: String) {
                }

                @Deprecated("Requerido por la interfaz en API < 30")
                override fun onProviderDisabled(provider: String) {
                }
            }
            // A provider that refuses (GPS with only approximate permission before Android 12)
            // passes the request on to the next one.
            val requested = providers.any { provider ->
                try {
                    // Zero minimum time and distance ask for the first fix as soon as possible.
                    // Callbacks arrive on the main looper, so that thread must not be blocked
                    // while waiting.
                    manager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                    true
                } catch (securityError: SecurityException) {
                    false
                } catch (illegalArgument: IllegalArgumentException) {
                    false
                }
            }
            // When no provider accepts the request, this resumes at once with null rather than
            // waiting out the timeout.
            if (!requested && continuation.isActive) continuation.resume(null)

            // This runs on timeout or caller cancellation so the listener never outlives the
            // coroutine.
            continuation.invokeOnCancellation {
                try {
                    manager.removeUpdates(listener)
                } catch (securityError: SecurityException) {
                }
            }
        }
    }

    /**
     * Providers that throw contribute nothing. If all of them do, maxByOrNull returns null.
     */
    private fun lastKnown(manager: LocationManager, providers: List<String>): Location? =
        providers.mapNotNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (securityError: SecurityException) {
                null
            } catch (illegalArgument: IllegalArgumentException) {
                null
            }
        }.maxByOrNull { it.time }
}
