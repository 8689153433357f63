/*
 * Truck progress categories that AppFormat.truckStatus derives from ETA data.
 */
package app.miveria.util

enum class TruckStatus {
    NOT_STARTED,
    ON_ROUTE,
    APPROACHING,
    PASSING_NOW,
    UNKNOWN,
}
