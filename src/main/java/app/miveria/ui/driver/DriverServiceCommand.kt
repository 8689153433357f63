package app.miveria.ui.driver

/**
 * One-shot request to start or stop the location tracking service; Start carries the session
 * token the service sends telemetry with.
 */
sealed interface DriverServiceCommand {
    data class Start(val token: String) : DriverServiceCommand

    data object Stop : DriverServiceCommand
}
