package app.miveria.data

/** Typed error carrying an optional server error code and HTTP status. */
class ApiException(
    override val message: String,
    val code: String? = null,
    val status: Int = 0,
) : Exception(message)
