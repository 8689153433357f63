/*
 * Turns app values into JSON request strings and server response strings back into data objects,
 * using org.json. Builders fill a JSONObject and return its string form. Parsers read most keys
 * with defaults, so a missing field becomes an empty string, zero or null; keys read with get
 * calls are required. The two error parsers read the same error envelope and fall back instead of
 * throwing.
 */
package app.miveria.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON parse/build helpers for the server's request and response bodies.
 */
object JsonCodec {

    fun buildHouseholdBody(
        name: String,
        phone: String = "",
        lat: Double,
        lng: Double,
        leadMinutes: Int,
        channels: List<String>
    ): String {
        // Channels are copied in list order, and an empty list still sends an empty "channels"
        // array.
        val channelsArray = JSONArray()
        channels.forEach { channelsArray.put(it) }
        val obj = JSONObject()
            .put("name", name)
            .put("lat", lat)
            .put("lng", lng)
            .put("lead_minutes", leadMinutes)
            .put("channels", channelsArray)
        // Phone is only sent when provided.
        if (phone.isNotBlank()) obj.put("phone", phone.trim())
        return obj.toString()
    }

    // The patch body has the same shape as the create body.
    fun buildHouseholdPatchBody(
        name: String,
        phone: String = "",
        lat: Double,
        lng: Double,
        leadMinutes: Int,
        channels: List<String>
    ): String = buildHouseholdBody(name, phone, lat, lng, leadMinutes, channels)

    fun buildClaimBody(code: String, deviceId: String, deviceName: String?): String {
        val obj = JSONObject()
            .put("code", code)
            .put("device_id", deviceId)
        // device_name is left out when null, empty or whitespace-only, so the server sees no key
        // instead of a blank value.
        if (!deviceName.isNullOrBlank()) obj.put("device_name", deviceName)
        return obj.toString()
    }

    /**
     * Builds a batch telemetry body. Nullable telemetry fields are omitted
     * rather than serialized as JSON null.
     */
    fun buildTelemetryBody(points: List<TelemetryPoint>): String {
        val pointsArray = JSONArray()
        points.forEach { point ->
            val obj = JSONObject()
                .put("lat", point.lat)
                .put("lng", point.lng)
            // Each optional field is added only when non-null; for example, a point with a null
            // speedMps serializes without a speed_mps key.
            point.speedMps?.let { obj.put("speed_mps", it) }
            point.accuracyM?.let { obj.put("accuracy_m", it) }
            point.recordedAt?.let { obj.put("recorded_at", it) }
            pointsArray.put(obj)
        }
        // Points are wrapped under one "points" key, and an empty input list sends an empty array.
        return JSONObject().put("points", pointsArray).toString()
    }

    fun parseHousehold(body: String): Household {
        // Malformed text throws here, and getString below throws when id is absent, so id is the
        // only required key.
        val obj = JSONObject(body)
        val channelsArray = obj.optJSONArray("channels")
        // Coordinates default to 0.0 and lead time to 0 when missing; channels drop blank entries
        // through toStringList.
        return Household(
            id = obj.getString("id"),
            name = obj.optString("name", ""),
            phone = obj.optString("phone", ""),
            lat = obj.optDouble("lat", 0.0),
            lng = obj.optDouble("lng", 0.0),
            leadMinutes = obj.optInt("lead_minutes", 0),
            channels = channelsArray?.toStringList() ?: emptyList()
        )
    }

    fun parseEta(body: String): EtaStatus {
        val obj = JSONObject(body)
        // A missing status falls back to the no-active-truck constant, while eta, distance,
        // vehicle and route become null when absent or JSON null.
        return EtaStatus(
            householdId = obj.optString("household_id", ""),
            status = obj.optString("status", EtaStatus.STATUS_NO_ACTIVE_TRUCK),
            etaSeconds = obj.optNullableInt("eta_seconds"),
            distanceMeters = obj.optNullableDouble("distance_m"),
            vehicleLabel = obj.optNullableString("vehicle_label"),
            routeName = obj.optNullableString("route_name"),
            message = obj.optString("message", ""),
            notified = obj.optBoolean("notified", false)
        )
    }

    fun parseClaim(body: String): DriverSession {
        val root = JSONObject(body)
        // Only "session" is required; vehicle and route are optional objects whose fields default
        // to empty strings, and the token is read from the root.
        val session = root.getJSONObject("session")
        val vehicle = session.optJSONObject("vehicle")
        val route = session.optJSONObject("route")
        return DriverSession(
            id = session.optString("id", ""),
            token = root.optString("session_token", ""),
            vehicleLabel = vehicle?.optString("label", "") ?: "",
            vehiclePlate = vehicle?.optString("plate", "") ?: "",
            routeName = route?.optString("name", "") ?: "",
            deviceId = session.optString("device_id", ""),
            startedAt = session.optString("started_at", "")
        )
    }

    fun parseTelemetryAck(body: String): TelemetryAck {
        val obj = JSONObject(body)
        return TelemetryAck(
            accepted = obj.optInt("accepted", 0),
            rejected = obj.optInt("rejected", 0)
        )
    }

    /** Extracts a human-readable message from a server error envelope. */
    fun parseErrorMessage(body: String?, fallback: String): String {
        if (body.isNullOrBlank()) return fallback
        return try {
            // A blank message, a missing error object or unparsable text all give the fallback.
            JSONObject(body).optJSONObject("error")?.optString("message")
                ?.takeIf { it.isNotBlank() } ?: fallback
        } catch (_: Exception) {
            fallback
        }
    }

    /** The server's error code, if present. */
    fun parseErrorCode(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            // Gives null rather than an empty string, so callers can test whether a code is
            // present.
            JSONObject(body).optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun JSONArray.toStringList(): List<String> {
        val out = mutableListOf<String>()
        for (i in 0 until length()) {
            // Blank elements are skipped, so the result can be shorter than the array.
            val s = optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    /**
     * Absent keys, JSON null and blank text all give null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }

    private fun JSONObject.optNullableInt(key: String): Int? =
        if (!has(key) || isNull(key)) null else optInt(key)

    private fun JSONObject.optNullableDouble(key: String): Double? =
        if (!has(key) || isNull(key)) null else optDouble(key)
}
