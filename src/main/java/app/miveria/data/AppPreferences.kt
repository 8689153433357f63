/*
 * Keeps the app's local state in one private SharedPreferences file behind typed properties: a
 * device identity, the chosen household and its location, service flags, telemetry status, an
 * optional API base URL and a driver session. Every write goes through apply(), so the in-memory
 * value changes at once while the disk write runs in the background. The session and household
 * helpers change their keys as a group in one edit.
 */
package app.miveria.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/** Small synchronous SharedPreferences facade for the app's local state. */
class AppPreferences(context: Context) {
    /**
     * Only the application context is kept, so this object never holds on to the Activity or other
     * short-lived context passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "miveria_prefs",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns the stored id. On the first read, or when the stored value is blank, it makes a
     * random UUID, saves it and returns it, so later reads give that same value.
     */
    val deviceId: String
        get() {
            val existing = prefs.getString(KEY_DEVICE_ID, null)
            if (!existing.isNullOrBlank()) return existing
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            return generated
        }

    /**
     * If both build fields are empty, the template yields a single space, which trims to empty and
     * falls back to "Android".
     */
    val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android" }

    /**
     * Assigning null makes SharedPreferences drop the key, so the getter returns null again.
     */
    var householdId: String?
        get() = prefs.getString(KEY_HOUSEHOLD_ID, null)
        set(value) = prefs.edit().putString(KEY_HOUSEHOLD_ID, value).apply()

    var householdName: String?
        get() = prefs.getString(KEY_HOUSEHOLD_NAME, null)
        set(value) = prefs.edit().putString(KEY_HOUSEHOLD_NAME, value).apply()

    var householdPhone: String?
        get() = prefs.getString(KEY_HOUSEHOLD_PHONE, null)
        set(value) = prefs.edit().putString(KEY_HOUSEHOLD_PHONE, value).apply()

    /** NaN when no location has been stored. */
    var householdLat: Double
        get() = prefs.getFloat(KEY_HOUSEHOLD_LAT, Float.NaN).toDouble()
        set(value) = prefs.edit().putFloat(KEY_HOUSEHOLD_LAT, value.toFloat()).apply()

    /** NaN when no location has been stored. */
    var householdLng: Double
        get() = prefs.getFloat(KEY_HOUSEHOLD_LNG, Float.NaN).toDouble()
        set(value) = prefs.edit().putFloat(KEY_HOUSEHOLD_LNG, value.toFloat()).apply()

    var routeRunning: Boolean
        get() = prefs.getBoolean(KEY_ROUTE_RUNNING, false)
        set(value) = prefs.edit().putBoolean(KEY_ROUTE_RUNNING, value).apply()

    var alertsServiceEnabled: Boolean
        get() = prefs.getBoolean(KEY_ALERTS_SERVICE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ALERTS_SERVICE_ENABLED, value).apply()

    /**
     * Reads 0 when nothing has been stored; the clear helpers leave it in place.
     */
    var lastTelemetryAt: Long
        get() = prefs.getLong(KEY_LAST_TELEMETRY_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_TELEMETRY_AT, value).apply()

    var lastTelemetryError: String?
        get() = prefs.getString(KEY_LAST_TELEMETRY_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_TELEMETRY_ERROR, value).apply()

    /**
     * Null or blank values remove the key instead of being stored, so the getter yields either a
     * non-blank string or null; for example, setting "  " reads back as null.
     */
    var apiBaseUrl: String?
        get() = prefs.getString(KEY_API_BASE_URL, null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_API_BASE_URL) else putString(KEY_API_BASE_URL, value)
            }.apply()
        }

    fun saveDriverSession(session: DriverSession) {
        prefs.edit()
            .putString(KEY_SESSION_ID, session.id)
            .putString(KEY_SESSION_TOKEN, session.token)
            .putString(KEY_SESSION_VEHICLE, session.vehicleLabel)
            .putString(KEY_SESSION_PLATE, session.vehiclePlate)
            .putString(KEY_SESSION_ROUTE, session.routeName)
            .putString(KEY_SESSION_DEVICE, session.deviceId)
            .putString(KEY_SESSION_STARTED_AT, session.startedAt)
            .apply()
    }

    fun loadDriverSession(): DriverSession? {
        val id = prefs.getString(KEY_SESSION_ID, null)
        val token = prefs.getString(KEY_SESSION_TOKEN, null)
        // A session exists only when both id and token are non-blank. The other fields fall back
        // to empty strings, so a missing vehicle or route never turns the result into null.
        if (id.isNullOrBlank() || token.isNullOrBlank()) return null
        return DriverSession(
            id = id,
            token = token,
            vehicleLabel = prefs.getString(KEY_SESSION_VEHICLE, "").orEmpty(),
            vehiclePlate = prefs.getString(KEY_SESSION_PLATE, "").orEmpty(),
            routeName = prefs.getString(KEY_SESSION_ROUTE, "").orEmpty(),
            deviceId = prefs.getString(KEY_SESSION_DEVICE, "").orEmpty(),
            startedAt = prefs.getString(KEY_SESSION_STARTED_AT, "").orEmpty(),
        )
    }

    /**
     * Besides the seven session keys, this sets routeRunning to false and drops the last telemetry
     * error in the same edit; deviceId and lastTelemetryAt stay.
     */
    fun clearDriverSession() {
        prefs.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_SESSION_VEHICLE)
            .remove(KEY_SESSION_PLATE)
            .remove(KEY_SESSION_ROUTE)
            .remove(KEY_SESSION_DEVICE)
            .remove(KEY_SESSION_STARTED_AT)
            .putBoolean(KEY_ROUTE_RUNNING, false)
            .remove(KEY_LAST_TELEMETRY_ERROR)
            .apply()
    }

    /**
     * After this, householdId reads null and householdLat and householdLng read NaN again, and the
     * alerts flag is off; session keys and deviceId are kept.
     */
    fun clearHousehold() {
        prefs.edit()
            .remove(KEY_HOUSEHOLD_ID)
            .remove(KEY_HOUSEHOLD_NAME)
            .remove(KEY_HOUSEHOLD_PHONE)
            .remove(KEY_HOUSEHOLD_LAT)
            .remove(KEY_HOUSEHOLD_LNG)
            .putBoolean(KEY_ALERTS_SERVICE_ENABLED, false)
            .apply()
    }

    /**
     * These strings are the key names on disk, so renaming one makes values stored under the old
     * name unreachable.
     */
    private companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_HOUSEHOLD_ID = "household_id"
        const val KEY_HOUSEHOLD_NAME = "household_name"
        const val KEY_HOUSEHOLD_PHONE = "household_phone"
        const val KEY_HOUSEHOLD_LAT = "household_lat"
        const val KEY_HOUSEHOLD_LNG = "household_lng"
        const val KEY_ROUTE_RUNNING = "route_running"
        const val KEY_ALERTS_SERVICE_ENABLED = "alerts_service_enabled"
        const val KEY_LAST_TELEMETRY_AT = "last_telemetry_at"
        const val KEY_LAST_TELEMETRY_ERROR = "last_telemetry_error"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_SESSION_VEHICLE = "session_vehicle"
        const val KEY_SESSION_PLATE = "session_plate"
        const val KEY_SESSION_ROUTE = "session_route"
        const val KEY_SESSION_DEVICE = "session_device"
        const val KEY_SESSION_STARTED_AT = "session_started_at"
    }
}
