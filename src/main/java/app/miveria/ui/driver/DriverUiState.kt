package app.miveria.ui.driver

import app.miveria.data.DriverSession

/**
 * checkedAt takes the clock only at construction; copy() keeps the old value, so elapsed and
 * freshness labels refresh only when checkedAt is passed explicitly.
 */
data class DriverUiState(
    val code: String = "",
    val claiming: Boolean = false,
    val session: DriverSession? = null,
    val routeRunning: Boolean = false,
    // True while ending the route is in progress.
    val ending: Boolean = false,
    val error: String? = null,
    // Epoch millis of the last telemetry posted; 0 = not posted yet.
    val lastTelemetryAt: Long = 0L,
    val lastTelemetryError: String? = null,
    // Epoch millis when the route started, if known.
    val sessionStartedAt: Long? = null,
    // Wall clock for display-only elapsed/freshness labels.
    val checkedAt: Long = System.currentTimeMillis(),
    // One-shot notification for the UI.
    val notice: DriverNotice? = null,
    // One-shot command for the driver service.
    val command: DriverServiceCommand? = null,
)
