package app.miveria.data

/** Batch telemetry ack. */
data class TelemetryAck(val accepted: Int, val rejected: Int)
