// Stand-in for the MiveRia backend, which can't be had here: a small working HTTP server on this
// machine that serves exactly the paths data/ApiClient.kt calls, with the JSON shapes of
// data/JsonCodec.kt and the error envelope {"error":{"code","message"}}. It keeps households,
// the shift codes given at its start, driver sessions and each session's last telemetry point
// in memory, and computes every ETA from them. Started by the README's command or in-process by
// the tests.
package app.miveria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStub(codes: List<ShiftCode>, private val clock: () -> Long = System::currentTimeMillis) {

    /** A shift code handed to a driver; [expiresAt] in epoch millis, null for none. */
    data class ShiftCode(
        val code: String,
        val vehicleLabel: String,
        val vehiclePlate: String,
        val routeName: String,
        val expiresAt: Long? = null,
    )

    private class Household(
        val id: String,
        var name: String,
        var phone: String,
        var lat: Double,
        var lng: Double,
        var leadMinutes: Int,
        var channels: List<String>,
    )

    private class Point(val lat: Double, val lng: Double, val speedMps: Double?)

    private class Session(val id: String, val token: String, val shift: ShiftCode, val deviceId: String, val startedAt: Long) {
        var ended = false
        var last: Point? = null
    }

    private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

    private val codes = codes.associateBy { it.code }
    private val households = mutableMapOf<String, Household>()
    private val sessionsByToken = mutableMapOf<String, Session>()
    private val sessionsByCode = mutableMapOf<String, Session>()
    private var nextId = 1
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port

    /** Starts serving on 127.0.0.1; port 0 picks a free one. */
    fun start(port: Int): BackendStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(
                exchange.requestMethod,
                exchange.requestURI.path.trim('/').split('/'),
                exchange.requestBody.bufferedReader().readText(),
                exchange.requestHeaders.getFirst("Authorization"),
            )
        } catch (error: ApiError) {
            error.status to errorBody(error.code, error.message)
        } catch (error: JSONException) {
            400 to errorBody("invalid_request", "El cuerpo no es un JSON válido.")
        }
        val bytes = body?.toByteArray(Charsets.UTF_8)
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1L)
        exchange.responseBody.use { out -> bytes?.let { out.write(it) } }
    }

    @Synchronized
    private fun route(method: String, path: List<String>, body: String, authorization: String?): Pair<Int, String?> =
        when {
            method == "POST" && path == listOf("v1", "households") -> {
                val household = Household("hh_${nextId++}", "", "", 0.0, 0.0, 0, emptyList())
                fill(household, JSONObject(body))
                households[household.id] = household
                201 to householdJson(household)
            }
            method == "GET" && path.size == 4 && path.take(2) == listOf("v1", "households") && path[3] == "eta" ->
                200 to eta(household(path[2]))
            method == "PATCH" && path.size == 3 && path.take(2) == listOf("v1", "households") -> {
                val household = household(path[2])
                fill(household, JSONObject(body))
                200 to householdJson(household)
            }
            method == "DELETE" && path.size == 3 && path.take(2) == listOf("v1", "households") -> {
                households.remove(household(path[2]).id)
                204 to null
            }
            method == "POST" && path == listOf("v1", "driver", "claim") -> 200 to claim(JSONObject(body))
            method == "POST" && path == listOf("v1", "driver", "telemetry") -> 200 to telemetry(session(authorization), JSONObject(body))
            method == "POST" && path == listOf("v1", "driver", "session", "end") -> {
                session(authorization).ended = true
                200 to JSONObject().put("ended", true).toString()
            }
            else -> throw ApiError(404, "not_found", "Ruta desconocida: $method /${path.joinToString("/")}")
        }

    private fun household(id: String) =
        households[id] ?: throw ApiError(404, "not_found", "No encontramos esa dirección.")

    private fun fill(household: Household, body: JSONObject) {
        val lat = body.optDouble("lat", Double.NaN)
        val lng = body.optDouble("lng", Double.NaN)
        val lead = body.optInt("lead_minutes", 0)
        val channels = body.optJSONArray("channels")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) invalid("La ubicación no es válida.")
        if (lead <= 0) invalid("El tiempo de aviso debe ser mayor que cero.")
        if (channels.isEmpty()) invalid("Elige al menos un canal de aviso.")
        household.name = body.optString("name", household.name)
        household.phone = body.optString("phone", "")
        household.lat = lat
        household.lng = lng
        household.leadMinutes = lead
        household.channels = channels
    }

    private fun invalid(message: String): Nothing = throw ApiError(400, "invalid_request", message)

    /** The nearest active truck with a known point decides; no such truck gives no_active_truck. */
    private fun eta(household: Household): String {
        val out = JSONObject().put("household_id", household.id)
        val nearest = sessionsByToken.values
            .filter { !it.ended && it.last != null }
            .map { it to distanceMeters(it.last!!, household) }
            .minByOrNull { it.second }
            ?: return out.put("status", "no_active_truck").put("message", "Ningún camión está en ruta.").toString()
        val (session, distance) = nearest
        val speed = session.last!!.speedMps?.takeIf { it >= MIN_MOVING_SPEED_MPS } ?: DEFAULT_SPEED_MPS
        val etaSeconds = (distance / speed).roundToInt()
        val approaching = etaSeconds <= household.leadMinutes * 60
        return out
            .put("status", if (approaching) "approaching" else "far")
            .put("eta_seconds", etaSeconds)
            .put("distance_m", distance)
            .put("vehicle_label", session.shift.vehicleLabel)
            .put("route_name", session.shift.routeName)
            .put("message", if (approaching) "El camión se acerca." else "El camión está en ruta.")
            .toString()
    }

    private fun claim(body: JSONObject): String {
        val code = body.optString("code", "")
        val deviceId = body.optString("device_id", "")
        if (code.isBlank() || deviceId.isBlank()) invalid("Faltan el código o el dispositivo.")
        val shift = codes[code] ?: throw ApiError(404, "invalid_code", "Ese código no existe.")
        val expiresAt = shift.expiresAt
        if (expiresAt != null && clock() > expiresAt) throw ApiError(410, "code_expired", "El código venció.")
        val existing = sessionsByCode[code]
        // A code is claimed once: only the device that claimed it gets its running session back.
        if (existing != null && (existing.deviceId != deviceId || existing.ended)) {
            throw ApiError(409, "code_already_claimed", "Ese código ya fue usado.")
        }
        val session = existing ?: Session("ses_${nextId++}", UUID.randomUUID().toString(), shift, deviceId, clock()).also {
            sessionsByCode[code] = it
            sessionsByToken[it.token] = it
        }
        return JSONObject()
            .put("session_token", session.token)
            .put(
                "session",
                JSONObject()
                    .put("id", session.id)
                    .put("device_id", session.deviceId)
                    .put("started_at", rfc3339(session.startedAt))
                    .put("vehicle", JSONObject().put("label", shift.vehicleLabel).put("plate", shift.vehiclePlate))
                    .put("route", JSONObject().put("name", shift.routeName)),
            )
            .toString()
    }

    private fun session(authorization: String?): Session {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        val session = sessionsByToken[token] ?: throw ApiError(401, "unauthorized", "Sesión desconocida.")
        if (session.ended) throw ApiError(409, "session_ended", "La ruta ya terminó.")
        return session
    }

    private fun telemetry(session: Session, body: JSONObject): String {
        val points = body.optJSONArray("points") ?: JSONArray()
        var accepted = 0
        for (i in 0 until points.length()) {
            val point = points.optJSONObject(i)
            val lat = point?.optDouble("lat", Double.NaN) ?: Double.NaN
            val lng = point?.optDouble("lng", Double.NaN) ?: Double.NaN
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
            val speed = if (point!!.has("speed_mps")) point.optDouble("speed_mps") else null
            session.last = Point(lat, lng, speed)
            accepted++
        }
        return JSONObject().put("accepted", accepted).put("rejected", points.length() - accepted).toString()
    }

    private fun householdJson(household: Household) = JSONObject()
        .put("id", household.id)
        .put("name", household.name)
        .put("phone", household.phone)
        .put("lat", household.lat)
        .put("lng", household.lng)
        .put("lead_minutes", household.leadMinutes)
        .put("channels", JSONArray(household.channels))
        .toString()

    private fun errorBody(code: String, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun rfc3339(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun distanceMeters(point: Point, household: Household): Double {
        val dLat = Math.toRadians(household.lat - point.lat)
        val dLng = Math.toRadians(household.lng - point.lng)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(point.lat)) * cos(Math.toRadians(household.lat)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    companion object {
        private const val EARTH_RADIUS_M = 6_371_000.0
        // A truck standing still or crawling keeps an estimate from a typical urban collection speed.
        private const val MIN_MOVING_SPEED_MPS = 0.5
        private const val DEFAULT_SPEED_MPS = 4.0

        /** Reads codes written as "code|vehicle|plate|route[|expires-at RFC 3339]", comma-separated. */
        fun parseCodes(text: String): List<ShiftCode> = text.split(',').filter { it.isNotBlank() }.map { entry ->
            val parts = entry.split('|').map { it.trim() }
            ShiftCode(
                code = parts[0],
                vehicleLabel = parts.getOrElse(1) { "" },
                vehiclePlate = parts.getOrElse(2) { "" },
                routeName = parts.getOrElse(3) { "" },
                expiresAt = parts.getOrNull(4)?.let { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() },
            )
        }
    }
}

/** `BackendStub PORT CODES`: serves until the process is stopped. */
fun main(args: Array<String>) {
    val stub = BackendStub(BackendStub.parseCodes(args.getOrElse(1) { "" })).start(args.getOrElse(0) { "8080" }.toInt())
    println("Backend stand-in listening on http://127.0.0.1:${stub.port}")
}
