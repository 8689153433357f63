/*
 * Describes the live truck status reported for one household. The status field holds one of the
 * three string constants below, and ETA, distance, vehicle and route may each be null.
 */
package app.miveria.data

/** Household-facing live truck proximity and ETA status. */
data class EtaStatus(
    val householdId: String,
    val status: String,
    val etaSeconds: Int?,
    val distanceMeters: Double?,
    val vehicleLabel: String?,
    val routeName: String?,
    val message: String,
    val notified: Boolean,
) {
    companion object {
        const val STATUS_APPROACHING = "approaching"
        const val STATUS_FAR = "far"
        const val STATUS_NO_ACTIVE_TRUCK = "no_active_truck"
    }
}
