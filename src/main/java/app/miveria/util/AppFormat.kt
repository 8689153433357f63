/*
 * Turns raw ETA seconds, distances, times, coordinates and error codes into the short Spanish or
 * numeric strings and enum values the app shows. The truck status is the hub: truckStatus
 * condenses an EtaStatus into a TruckStatus using etaMinutes and the two minute thresholds, and
 * alertTitle and alertBody both branch on that result so title and body always agree. The date
 * helpers convert between epoch milliseconds and text, and the coordinate helpers shift a point by
 * metres using a flat-earth approximation.
 */
package app.miveria.util

import app.miveria.data.EtaStatus
import app.miveria.data.VisibleError
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos

object AppFormat {

    /**
     * Rounds up to whole minutes with a floor of 1. For example, 61 s gives 2, 60 s gives 1, and 0
     * s gives 0, which is raised to 1. A null or negative input means there is no usable ETA.
     */
    fun etaMinutes(etaSeconds: Int?): Int? {
        if (etaSeconds == null || etaSeconds < 0) return null
        return ((etaSeconds + 59) / 60).coerceAtLeast(1)
    }

    fun formatEtaLong(etaSeconds: Int?): String {
        val minutes = etaMinutes(etaSeconds) ?: return "—"
        return "~$minutes min"
    }

    /**
     * Below 1000 the value is truncated, not rounded, so 999.9 gives "999 m". Larger values use
     * one decimal with Locale.US, so 1234 gives "1.2 km" with a dot separator.
     */
    fun formatDistance(meters: Double?): String = when {
        meters == null -> "—"
        meters < 1000 -> "${meters.toInt()} m"
        else -> "${"%.1f".format(Locale.US, meters / 1000.0)} km"
    }

    /**
     * The order of checks sets precedence. A null eta and no active truck are decided first. Next,
     * a usable ETA overrides the server's status string. The status string is consulted only when
     * the ETA is null or negative. For example, 240 s is 4 min and gives PASSING_NOW, 300 s is 5
     * min and gives APPROACHING, and 1260 s is 21 min and gives ON_ROUTE.
     */
    fun truckStatus(eta: EtaStatus?): TruckStatus {
        if (eta == null) return TruckStatus.UNKNOWN
        if (eta.status == EtaStatus.STATUS_NO_ACTIVE_TRUCK) return TruckStatus.NOT_STARTED

        return etaMinutes(eta.etaSeconds)?.let { minutes ->
            when {
                minutes < PASSING_NOW_BELOW_MINUTES -> TruckStatus.PASSING_NOW
                minutes <= APPROACHING_UP_TO_MINUTES -> TruckStatus.APPROACHING
                else -> TruckStatus.ON_ROUTE
            }
        }
            ?: when (eta.status) {
                EtaStatus.STATUS_APPROACHING -> TruckStatus.APPROACHING
                EtaStatus.STATUS_FAR -> TruckStatus.ON_ROUTE
                else -> TruckStatus.UNKNOWN
            }
    }

    fun alertTitle(eta: EtaStatus): String = when (truckStatus(eta)) {
        TruckStatus.NOT_STARTED -> "El camión aún no sale"
        TruckStatus.ON_ROUTE -> "El camión está en ruta"
        TruckStatus.APPROACHING -> "El camión se está acercando"
        TruckStatus.PASSING_NOW -> "El camión está por pasar"
        TruckStatus.UNKNOWN -> "Novedades del camión"
    }

    fun alertBody(eta: EtaStatus): String = when (truckStatus(eta)) {
        TruckStatus.NOT_STARTED -> "Te avisaremos apenas empiece la ruta."
        // ON_ROUTE and APPROACHING can also be reached through the status fallback without an ETA,
        // in which case formatEtaLong prints "—".
        TruckStatus.ON_ROUTE -> "Llegará en ${formatEtaLong(eta.etaSeconds)}. Te avisaremos cuando se acerque."
        TruckStatus.APPROACHING -> "Llega en ${formatEtaLong(eta.etaSeconds)} a tu dirección."
        TruckStatus.PASSING_NOW -> "Sal ahora: el camión está llegando a tu casa."
        TruckStatus.UNKNOWN -> "No pudimos leer el estado del camión. Seguimos intentando."
    }

    /**
     * No time zone is set, so this uses the device's default zone, unlike rfc3339.
     */
    fun clockTime(epochMillis: Long): String =
        SimpleDateFormat("HH:mm", Locale.US).format(Date(epochMillis))

    /**
     * Both branches truncate. For example, 3_725_000 ms gives "1 h 2 min", and any negative
     * duration gives "menos de 1 min".
     */
    fun formatDuration(durationMillis: Long): String {
        if (durationMillis < 60_000) return "menos de 1 min"
        if (durationMillis < 3_600_000) return "${durationMillis / 60_000} min"
        val hours = durationMillis / 3_600_000
        val minutes = (durationMillis % 3_600_000) / 60_000
        return "$hours h $minutes min"
    }

    fun rfc3339(epochMillis: Long): String {
        // The 'Z' is a literal and milliseconds are dropped, so the output is correct only because
        // the zone is forced to UTC on the next line.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(epochMillis))
    }

    fun parseRfc3339(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        return try {
            // OffsetDateTime.parse requires an explicit offset. A timestamp without one throws and
            // yields null, just like malformed input.
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (error: Exception) {
            null
        }
    }

    /**
     * This is an approximate length of one degree of latitude, which the offset helpers treat as
     * constant.
     */
    const val METERS_PER_DEGREE_LAT = 111_320.0

    /**
     * Overshooting a pole clamps to ±90 instead of wrapping over to the other side.
     */
    fun offsetLatitude(lat: Double, northMeters: Double): Double =
        (lat + northMeters / METERS_PER_DEGREE_LAT).coerceIn(-90.0, 90.0)

    // Result is wrapped back into [-180, 180).
    fun offsetLongitude(lng: Double, eastMeters: Double, atLatitude: Double): Double {
        val meters = metersPerDegreeLongitude(atLatitude)
        // For example, lng 179 plus 2 degrees gives 181 + 540 = 721, then 721 % 360 = 1, and 1 -
        // 180 = -179.
        return (lng + eastMeters / meters + 540) % 360 - 180
    }

    // The cosine is clamped so the value never reaches zero near the poles.
    fun metersPerDegreeLongitude(atLatitude: Double): Double =
        cos(Math.toRadians(atLatitude)).coerceAtLeast(1e-6) * METERS_PER_DEGREE_LAT

    /**
     * Null and empty codes mean no error. Any other unrecognised string, including
     * VisibleErrorCodes.SERVER, becomes SERVER.
     */
    fun visibleError(code: String?): VisibleError? = when (code) {
        VisibleErrorCodes.NETWORK -> VisibleError.NETWORK
        VisibleErrorCodes.SESSION_ENDED -> VisibleError.ROUTE_ENDED
        null, "" -> null
        else -> VisibleError.SERVER
    }

    /**
     * Both thresholds are in whole minutes as produced by etaMinutes. Values from 5 through 20
     * count as approaching, and anything below 5 counts as passing now.
     */
    const val APPROACHING_UP_TO_MINUTES = 20
    const val PASSING_NOW_BELOW_MINUTES = 5

    const val DEMO_START_LAT = 6.2088
    const val DEMO_START_LNG = -75.5673
    const val DEMO_END_LAT = 6.2447
    const val DEMO_END_LNG = -75.5812

    /**
     * Both ranges are inclusive at each end, so +180, which offsetLongitude never produces, still
     * passes.
     */
    fun isValidLatitude(value: Double) = value in -90.0..90.0
    fun isValidLongitude(value: Double) = value in -180.0..180.0
}
