/*
 * User-facing alerts errors; only a failed start is defined.
 */
package app.miveria.ui.user

enum class UserAlertsError {
    START_FAILED,
}
