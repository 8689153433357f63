package app.miveria.data

/**
 * User-facing problem classification the UI renders consistently.
 */
enum class VisibleError { NETWORK, ROUTE_ENDED, SERVER }
