package app.miveria.data

/** Driver truck session together with its telemetry token. */
data class DriverSession(
    val id: String,
    val token: String,
    val vehicleLabel: String,
    val vehiclePlate: String,
    val routeName: String,
    val deviceId: String,
    val startedAt: String,
)
