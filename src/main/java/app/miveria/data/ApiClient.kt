/*
 * Wraps each backend call as a suspend function that switches to Dispatchers.IO, builds a JSON
 * body with JsonCodec, sends it through the blocking request, and passes the 2xx body text back to
 * JsonCodec for parsing. request reads baseUrlProvider on every call, so a changed base URL takes
 * effect on the next request. Non-2xx replies go through errorFor, which maps the backend error
 * code to a Spanish ApiException. Timeouts, unknown hosts and other IO errors become ApiException
 * naming the host. Each caller replaces a parse failure of a successful reply with its own
 * ApiException.
 */
package app.miveria.data

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP client for the backend. The backend URL is injected — the app has no compiled-in
 * endpoint. No UI dependencies.
 *
 * Network and HTTP failures surface as an [ApiException] carrying a Spanish message the
 * screens show (timeout, unknown host and other connection errors are distinguished).
 */
class ApiClient(private val baseUrlProvider: () -> String) {

    private companion object {
        /**
         * The connect timeout bounds opening the socket, and the read timeout bounds each wait for
         * response data. Either one expiring surfaces as SocketTimeoutException and is reported as
         * the host not answering.
         */
        const val CONNECT_TIMEOUT_MS = 8_000
        const val READ_TIMEOUT_MS = 15_000
        const val TAG = "MiveRiaApi"
    }

    suspend fun createHousehold(
        name: String,
        phone: String,
        lat: Double,
        lng: Double,
        leadMinutes: Int,
        channels: List<String>,
    ): Household = withContext(Dispatchers.IO) {
        // request throws before parsing on any non-2xx or network error, so the catch below only
        // sees failures to parse a successful body.
        val response = request(
            method = "POST",
            path = "/v1/households",
            body = JsonCodec.buildHouseholdBody(name, phone, lat, lng, leadMinutes, channels),
        )
        // Any exception from parsing, whatever its type, is replaced by the same user-facing
        // message as createHousehold.
        try {
            JsonCodec.parseHousehold(response)
        } catch (e: Exception) {
            throw ApiException("No pudimos guardar tu dirección. Intenta de nuevo.", status = 0)
        }
    }

    suspend fun getEta(householdId: String): EtaStatus = withContext(Dispatchers.IO) {
        val response = request("GET", "/v1/households/$householdId/eta", body = null)
        try {
            JsonCodec.parseEta(response)
        } catch (e: Exception) {
            throw ApiException("No pudimos leer la información del camión.")
        }
    }

    suspend fun updateHousehold(
        householdId: String,
        name: String,
        phone: String,
        lat: Double,
        lng: Double,
        leadMinutes: Int,
        channels: List<String>,
    ): Household = withContext(Dispatchers.IO) {
        // Uses PATCH with the patch body builder but parses the reply with the same parser as
        // createHousehold.
        val response = request(
            method = "PATCH",
            path = "/v1/households/$householdId",
            body = JsonCodec.buildHouseholdPatchBody(name, phone, lat, lng, leadMinutes, channels),
        )
        try {
            JsonCodec.parseHousehold(response)
        } catch (e: Exception) {
            throw ApiException("No pudimos guardar tu dirección. Intenta de nuevo.", status = 0)
        }
    }

    suspend fun deleteHousehold(householdId: String) = withContext(Dispatchers.IO) {
        // The response text is discarded, and the trailing Unit makes the function return Unit
        // instead of the body String.
        request("DELETE", "/v1/households/$householdId", body = null)
        Unit
    }

    suspend fun claim(code: String, deviceId: String, deviceName: String): DriverSession =
        withContext(Dispatchers.IO) {
            // This call sends no token. The DriverSession parsed from the reply is what later
            // telemetry calls need for their token.
            val response = request(
                method = "POST",
                path = "/v1/driver/claim",
                body = JsonCodec.buildClaimBody(code, deviceId, deviceName),
            )
            try {
                JsonCodec.parseClaim(response)
            } catch (e: Exception) {
                throw ApiException("No pudimos leer los datos de tu ruta.")
            }
        }

    suspend fun sendTelemetry(token: String, points: List<TelemetryPoint>): TelemetryAck =
        withContext(Dispatchers.IO) {
            // The token becomes an Authorization Bearer header inside request.
            val response = request(
                method = "POST",
                path = "/v1/driver/telemetry",
                body = JsonCodec.buildTelemetryBody(points),
                token = token,
            )
            try {
                JsonCodec.parseTelemetryAck(response)
            } catch (e: Exception) {
                throw ApiException("No pudimos confirmar el envío de tu ubicación.")
            }
        }

    suspend fun endSession(token: String) = withContext(Dispatchers.IO) {
        // Sends "{}" rather than null, so the request gets doOutput and a JSON Content-Type with a
        // non-empty body.
        request("POST", "/v1/driver/session/end", body = "{}", token = token)
        Unit
    }

    /**
     * Single HTTP round-trip. Returns the 2xx body text; throws [ApiException] otherwise.
     */
    fun request(method: String, path: String, body: String?, token: String? = null): String {
        val baseUrl = baseUrlProvider().trimEnd('/')
        // Takes the text between the scheme separator and the next slash, for example h:8080, so
        // error messages name the server without its path.
        val host = baseUrl.substringAfter("://").substringBefore("/")
        val url = URL("$baseUrl$path")
        var connection: HttpURLConnection? = null
        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doInput = true
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                // The stream is closed by use before responseCode is read, which completes the
                // request body.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error replies are read from errorStream, which can be null. readBody then yields "",
            // and errorFor falls back to generic text.
            val text = readBody(if (code in 200..299) connection.inputStream else connection.errorStream)
            if (code !in 200..299) throw errorFor(code, text)
            return text
        } catch (e: ApiException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw ApiException("$host no respondió a tiempo. Intenta de nuevo.", status = 0)
        } catch (e: UnknownHostException) {
            throw ApiException("No pudimos encontrar $host. Revisa tu conexión.", status = 0)
        } catch (e: IOException) {
            throw ApiException("No pudimos conectar con $host. Revisa tu conexión.", status = 0)
        } finally {
            // Runs on success and on every failure. The connection stays null if openConnection
            // itself threw.
            connection?.disconnect()
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A null stream yields an empty string.
     */
    private fun readBody(stream: InputStream?): String =
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

    /** Maps backend error codes to the Spanish messages shown to the user. */
    private fun errorFor(status: Int, payload: String): ApiException {
        // Known codes get fixed wording that ignores the server message. For invalid_request and
        // unknown codes the server message is shown, unless it is blank, in which case generic
        // text replaces it.
        val code = JsonCodec.parseErrorCode(payload)
        val message = JsonCodec.parseErrorMessage(payload, "")
        val copy = when (code) {
            "code_expired" -> "El código venció. Pídele uno nuevo a tu empresa."
            "code_already_claimed" -> "Ese código ya lo usa otro teléfono."
            "invalid_code" -> "Ese código no existe. Revísalo e intenta de nuevo."
            "session_ended" -> "Tu ruta ya terminó."
            "unauthorized" -> "Tu sesión venció. Escribe el código otra vez."
            "invalid_request" -> message.ifBlank { "No pudimos completar la solicitud." }
            else -> message.ifBlank { "MiveRia tuvo un problema. Intenta de nuevo." }
        }
        // Logs the status, code and message, but not the raw payload or any token.
        Log.w(TAG, "HTTP $status code=$code message=$message")
        return ApiException(copy, code = code, status = status)
    }
}
