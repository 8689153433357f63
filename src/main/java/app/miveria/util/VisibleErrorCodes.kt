/*
 * Error code strings read by AppFormat.visibleError; unmatched non-empty codes map to SERVER.
 */
package app.miveria.util

object VisibleErrorCodes {
    const val NETWORK = "network"
    const val SERVER = "server"
    const val SESSION_ENDED = "session_ended"
}
