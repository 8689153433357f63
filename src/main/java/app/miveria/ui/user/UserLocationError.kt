package app.miveria.ui.user

/** Error de ubicación orientado al usuario. */
enum class UserLocationError {
    PERMISSION_DENIED,
    /**
     * Reported when the device returns no current position.
     */
    UNAVAILABLE,
}
