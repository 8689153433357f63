/*
 * Holds the driver screen state: a code typed digit by digit is exchanged for a session, which is
 * saved in preferences and restored when the ViewModel is created. Starting a route puts a Start
 * command into the state, and the UI acts on it and then calls consumeServiceCommand. Ending the
 * route, or reading the session-ended code from preferences, replaces the whole state with a Stop
 * command. While polling runs, a loop rereads the telemetry time and error from preferences every
 * five seconds, so preferences are how this class learns about telemetry progress.
 */
package app.miveria.ui.driver

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.miveria.data.ApiClient
import app.miveria.data.ApiException
import app.miveria.data.AppPreferences
import app.miveria.util.AppFormat
import app.miveria.util.VisibleErrorCodes
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DriverViewModel(
    private val preferences: AppPreferences,
    private val apiClient: ApiClient,
) : ViewModel() {

    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    /**
     * The single polling loop. It is kept so startStatusLoop can refuse to launch a second one,
     * and so endRoute and onCleared can cancel it.
     */
    private var statusJob: Job? = null

    init {
        // With no stored session the state stays the empty default and no loop is started.
        val stored = preferences.loadDriverSession()
        if (stored != null) {
            val running = preferences.routeRunning
            _state.value = DriverUiState(
                session = stored,
                routeRunning = running,
                lastTelemetryAt = preferences.lastTelemetryAt,
                lastTelemetryError = preferences.lastTelemetryError,
                sessionStartedAt = AppFormat.parseRfc3339(stored.startedAt),
                checkedAt = System.currentTimeMillis(),
                // Si el recorrido seguía activo, se vuelve a pedir el inicio del servicio.
                command = if (running) {
                    DriverServiceCommand.Start(stored.token)
                } else {
                    null
                },
            )
            // A stored session whose route was not running is restored without polling until
            // startRoute or a new claim.
            if (running) startStatusLoop()
        }
    }

    fun pressDigit(digit: String) {
        // Rejects anything that is not exactly one digit character, for example "12" or "a".
        if (digit.length != 1 || !Character.isDigit(digit[0])) return
        _state.update {
            // A full code takes no more digits, but the error is still cleared. For example,
            // "123456" followed by "7" stays "123456".
            if (it.code.length >= CODE_LENGTH) {
                it.copy(error = null)
            } else {
                it.copy(code = it.code + digit, error = null)
            }
        }
    }

    fun backspace() {
        // dropLast on an empty code returns an empty string, so here the only change is clearing
        // the error.
        _state.update { it.copy(code = it.code.dropLast(1), error = null) }
    }

    fun clearCode() {
        _state.update { it.copy(code = "", error = null) }
    }

    /** Canjea el código de 6 dígitos por una sesión de conductor. */
    fun claim() {
        val current = _state.value
        // Blocks double taps and incomplete codes. The code sent is this snapshot taken before the
        // coroutine starts.
        if (current.claiming || current.code.length != CODE_LENGTH) return
        viewModelScope.launch {
            _state.update { it.copy(claiming = true, error = null, notice = null) }
            try {
                val session = apiClient.claim(
                    current.code,
                    preferences.deviceId,
                    preferences.deviceName,
                )
                preferences.saveDriverSession(session)
                // A newly claimed session always begins with the route stopped, even if an older
                // flag was left set.
                preferences.routeRunning = false
                _state.update {
                    it.copy(
                        claiming = false,
                        code = "",
                        session = session,
                        routeRunning = false,
                        error = null,
                        sessionStartedAt = AppFormat.parseRfc3339(session.startedAt),
                        checkedAt = System.currentTimeMillis(),
                    )
                }
                // Polling starts right after the claim, before any route is started.
                startStatusLoop()
            } catch (exception: ApiException) {
                _state.update { it.copy(claiming = false, error = exception.message) }
            } catch (exception: Exception) {
                _state.update {
                    it.copy(
                        claiming = false,
                        error = exception.message ?: "Algo salió mal. Intenta de nuevo.",
                    )
                }
            }
        }
    }

    /** Inicia el recorrido: pide arrancar el servicio de telemetría. */
    fun startRoute() {
        val session = _state.value.session ?: return
        // A route already running gets no second Start command. The flag is saved first so that
        // init can send Start again after a restart.
        if (_state.value.routeRunning) return
        preferences.routeRunning = true
        _state.update {
            it.copy(
                routeRunning = true,
                error = null,
                checkedAt = System.currentTimeMillis(),
                notice = null,
                command = DriverServiceCommand.Start(session.token),
            )
        }
        startStatusLoop()
    }

    /** Finaliza el recorrido: cierra la sesión y desvincula el dispositivo. */
    fun endRoute() {
        val session = _state.value.session ?: return
        if (_state.value.ending) return
        viewModelScope.launch {
            _state.update { it.copy(ending = true, error = null) }
            // A failed server call does not stop the local end. Its message is only shown after
            // the session has already been cleared.
            val error = try {
                apiClient.endSession(session.token)
                null
            } catch (exception: ApiException) {
                exception.message
            } catch (exception: Exception) {
                exception.message ?: "No pudimos avisar al servidor."
            }
            // Without this cancel the loop would keep polling after the session is gone.
            statusJob?.cancel()
            statusJob = null
            preferences.clearDriverSession()
            // Resets to defaults, dropping the session, code and flags, and asks the UI to stop
            // the service.
            _state.value = DriverUiState(
                error = error,
                checkedAt = System.currentTimeMillis(),
                command = DriverServiceCommand.Stop,
            )
        }
    }

    /** La UI avisa que ya atendió el comando para el servicio. */
    fun consumeServiceCommand() {
        // Until the UI calls this, the same command stays in the state.
        _state.update { it.copy(command = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    /**
     * Cada pocos segundos: relee las preferencias para mostrar el último envío
     * y detectar que la sesión terminó en el servidor.
     */
    private fun startStatusLoop() {
        // Calls from init, claim and startRoute reuse a loop that is still active.
        if (statusJob?.isActive == true) return
        statusJob = viewModelScope.launch {
            while (isActive) {
                val lastError = preferences.lastTelemetryError
                val serverEnded = lastError == VisibleErrorCodes.SESSION_ENDED
                // On the session-ended code the loop clears the stored session, resets the state
                // with a notice and Stop, and exits without waiting again.
                if (serverEnded) {
                    preferences.clearDriverSession()
                    _state.value = DriverUiState(
                        notice = DriverNotice.ROUTE_ENDED,
                        checkedAt = System.currentTimeMillis(),
                        command = DriverServiceCommand.Stop,
                    )
                    break
                }
                _state.update {
                    it.copy(
                        lastTelemetryAt = preferences.lastTelemetryAt,
                        lastTelemetryError = lastError,
                        checkedAt = System.currentTimeMillis(),
                    )
                }
                // delay is cancellable, so cancelling statusJob normally ends the loop here.
                delay(STATUS_INTERVAL_MS)
            }
        }
    }

    override fun onCleared() {
        statusJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Limits both pressDigit and claim, so claim only proceeds with exactly 6 digits.
         */
        const val CODE_LENGTH = 6
        private const val STATUS_INTERVAL_MS = 5_000L
    }
}
