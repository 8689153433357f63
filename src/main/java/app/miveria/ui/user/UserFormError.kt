/*
 * Form errors for invalid coordinates, no channels, or no phone.
 */
package app.miveria.ui.user

enum class UserFormError {
    INVALID_COORDINATES,
    NO_CHANNELS,
    NO_PHONE,
}
