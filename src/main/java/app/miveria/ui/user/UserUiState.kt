/*
 * Immutable state for the User screen, with defaults that place both the chosen location and the
 * map center at the same coordinates, select only push alerts and use a ten-minute lead.
 */
package app.miveria.ui.user

import app.miveria.data.EtaStatus

/** UI state for the User screen: a 2-step onboarding wizard plus the household's status. */
data class UserUiState(
    val step: Int = 1,
    val name: String = "",
    val phone: String = "",
    val lat: Double = 6.2088, val lng: Double = -75.5673,
    val mapCenterLat: Double = 6.2088, val mapCenterLng: Double = -75.5673,
    val locating: Boolean = false,
    val locationError: UserLocationError? = null,
    val leadMinutes: Int = 10,
    val channels: Set<String> = setOf(CHANNEL_PUSH),
    val editing: Boolean = false,
    val householdId: String? = null,
    val householdName: String? = null,
    val saving: Boolean = false,
    val eta: EtaStatus? = null,
    val lastUpdated: Long? = null,
    val errorMessage: String? = null,
    val formError: UserFormError? = null,
    /** Whether alerts are enabled. */
    val alertsEnabled: Boolean = false,
    val alertsError: UserAlertsError? = null,
    val alertsCommand: AlertsServiceCommand? = null, // command for the alerts service
) {
    /**
     * The wizard shows while no household exists, or while an existing one is being edited; with
     * householdId "h1" and editing false it is hidden.
     */
    val showOnboarding: Boolean get() = householdId == null || editing

    companion object {
        /**
         * Wizard length; step starts at 1.
         */
        const val TOTAL_STEPS = 2
        /**
         * The default leadMinutes of 10 matches the first option.
         */
        val LEAD_OPTIONS = listOf(10, 20, 30)
        /**
         * These strings are the values held in channels.
         */
        const val CHANNEL_PUSH = "push"
        const val CHANNEL_CALL = "call"
        const val CHANNEL_WHATSAPP = "whatsapp"
    }
}
