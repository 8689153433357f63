/*
 * One household record, built from server JSON by JsonCodec.parseHousehold.
 */
package app.miveria.data

data class Household(
    val id: String,
    val name: String,
    val phone: String = "",
    val lat: Double,
    val lng: Double,
    val leadMinutes: Int,
    val channels: List<String>
)
