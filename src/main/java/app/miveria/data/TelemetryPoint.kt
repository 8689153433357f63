package app.miveria.data

/**
 * One location sample. Optional fields are null when not available, and are
 * omitted from the serialized request body in that case rather than sent as
 * JSON null.
 */
data class TelemetryPoint(
    val lat: Double,
    val lng: Double,
    val speedMps: Double?,
    val accuracyM: Double?,
    val recordedAt: String?
)
