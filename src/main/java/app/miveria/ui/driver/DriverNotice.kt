package app.miveria.ui.driver

/**
 * One-shot UI events.
 */
enum class DriverNotice {
    /**
     * Signals that the route has ended; delivered once through DriverUiState.notice.
     */
    ROUTE_ENDED,
}
