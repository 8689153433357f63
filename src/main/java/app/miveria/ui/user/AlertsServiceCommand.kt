/*
 * Start and Stop requests for the alert polling service.
 */
package app.miveria.ui.user

sealed interface AlertsServiceCommand {
    data object Start : AlertsServiceCommand

    data object Stop : AlertsServiceCommand
}
