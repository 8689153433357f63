package app.miveria.ui.user

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.miveria.data.ApiClient
import app.miveria.data.ApiException
import app.miveria.data.AppPreferences
import app.miveria.data.EtaStatus
import app.miveria.notifications.Notifications
import app.miveria.util.AppFormat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UserViewModel(
    private val preferences: AppPreferences,
    private val apiClient: ApiClient,
    private val notifications: Notifications,
) : ViewModel() {

    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<UserUiState> = _state.asStateFlow()

    private var pollJob: Job? = null

    /** The approaching alert fires at most once per app session even if polling restarts. */
    private var alertedThisSession = false

    init {
        // When already configured, restore the per-device service preference and start the poll.
        if (_state.value.householdId != null) {
            // The stored toggle is re-issued as a Start command so the UI starts the service
            // again.
            val enabled = preferences.alertsServiceEnabled
            _state.update {
                it.copy(
                    alertsEnabled = enabled,
                    alertsCommand = if (enabled) AlertsServiceCommand.Start else null,
                )
            }
            // Polling only starts when a household is already stored.
            startPolling()
        }
    }

    /** Seeds the form from persisted household data, falling back to a default map position. */
    private fun initialState(): UserUiState {
        val householdId = preferences.householdId
        val storedLat = preferences.householdLat
        val storedLng = preferences.householdLng
        // NaN is rejected before the range checks. Anything that fails falls back to one fixed
        // default for both the household point and the map center.
        val storedValid = !storedLat.isNaN() && !storedLng.isNaN() &&
            AppFormat.isValidLatitude(storedLat) && AppFormat.isValidLongitude(storedLng)
        return UserUiState(
            phone = preferences.householdPhone.orEmpty(),
            lat = if (storedValid) storedLat else 6.2088,
            lng = if (storedValid) storedLng else -75.5673,
            mapCenterLat = if (storedValid) storedLat else 6.2088,
            mapCenterLng = if (storedValid) storedLng else -75.5673,
            householdId = householdId,
            householdName = preferences.householdName,
        )
    }

    /**
     * Steps stay within 1..2.
     */
    fun nextStep() = _state.update { it.copy(step = (it.step + 1).coerceAtMost(UserUiState.TOTAL_STEPS)) }

    fun previousStep() = _state.update { it.copy(step = (it.step - 1).coerceAtLeast(1)) }

    fun onNameChange(value: String) = _state.update { it.copy(name = value) }

    fun onPhoneChange(value: String) =
        _state.update { it.copy(phone = value, formError = null) }

    fun onLeadChange(minutes: Int) = _state.update { it.copy(leadMinutes = minutes) }

    fun toggleChannel(channel: String) = _state.update {
        it.copy(
            channels = if (channel in it.channels) it.channels - channel else it.channels + channel,
            // A checkbox is a gesture, so the "select at least one" form error clears here too.
            formError = null,
        )
    }

    /**
     * Converts a tap on the map into a meters offset from the map center, then into
     * coordinates for the household point.
     */
    fun onMarkerPosition(
        xPx: Float,
        yPx: Float,
        widthPx: Float,
        heightPx: Float,
    ) {
        // A zero or negative size would divide by zero below, so the tap is ignored until the map
        // has been measured.
        if (widthPx <= 0f || heightPx <= 0f) return
        // The map width always spans MAP_SPAN_METERS, so the scale depends only on width. Example:
        // 1000 px wide gives 0.7 m per pixel, and a tap 100 px right of center on a 1000x800 map
        // moves the point 70 m east and 0 m north.
        val metersPerPixel = MAP_SPAN_METERS / widthPx
        // Screen y grows downward, so a tap above the center gives a positive (north) offset.
        val northMeters = (heightPx / 2f - yPx) * metersPerPixel
        val eastMeters = (xPx - widthPx / 2f) * metersPerPixel
        _state.update {
            it.copy(
                lat = AppFormat.offsetLatitude(it.mapCenterLat, northMeters),
                lng = AppFormat.offsetLongitude(it.mapCenterLng, eastMeters, it.mapCenterLat),
                locationError = null,
                formError = null,
            )
        }
    }

    /** Marks a device-location lookup as in progress. */
    fun onLocatingStarted() =
        _state.update { it.copy(locating = true, locationError = null) }

    /** A location fix arrived: center the map on it and place the household point there. */
    fun onMyLocation(lat: Double, lng: Double) =
        _state.update {
            it.copy(
                lat = lat,
                lng = lng,
                mapCenterLat = lat,
                mapCenterLng = lng,
                locating = false,
                locationError = null,
                formError = null,
            )
        }

    fun onMyLocationFailed(error: UserLocationError) =
        _state.update { it.copy(locating = false, locationError = error) }

    /**
     * Creates the household, or updates it when editing. On success persists it, moves to
     * step 1 and starts polling; on failure shows the error message.
     */
    fun activate(defaultName: String) {
        val current = _state.value
        // Blocks a second submit while a save is in flight.
        if (current.saving) return
        if (!AppFormat.isValidLatitude(current.lat) || !AppFormat.isValidLongitude(current.lng)) {
            // Invalid coordinates send the form back to step 1.
            _state.update { it.copy(step = 1, formError = UserFormError.INVALID_COORDINATES) }
            return
        }
        // At least one channel is required.
        if (current.channels.isEmpty()) {
            _state.update { it.copy(formError = UserFormError.NO_CHANNELS) }
            return
        }
        // whatsapp and call both need a phone number.
        if ((UserUiState.CHANNEL_WHATSAPP in current.channels || UserUiState.CHANNEL_CALL in current.channels) &&
            current.phone.isBlank()
        ) {
            _state.update { it.copy(formError = UserFormError.NO_PHONE) }
            return
        }
        val finalName = current.name.trim().ifEmpty { defaultName }
        val phone = current.phone.trim()
        // Edit mode only counts when a household id exists; otherwise the request creates a new
        // household.
        val editing = current.editing && current.householdId != null
        // Polling pauses while an existing household is being replaced.
        if (editing) stopPolling()

        viewModelScope.launch {
            // Set inside the coroutine, so the state shows saving only once the request is under
            // way.
            _state.update { it.copy(saving = true, errorMessage = null, formError = null) }
            try {
                val household = if (editing) {
                    // Non-null here because `editing` required a householdId in the same `current`
                    // snapshot.
                    val householdId = current.householdId!!
                    try {
                        apiClient.updateHousehold(
                            householdId = householdId,
                            name = finalName,
                            phone = phone,
                            lat = current.lat,
                            lng = current.lng,
                            leadMinutes = current.leadMinutes,
                            channels = current.channels.toList(),
                        )
                    } catch (error: ApiException) {
                        // The household no longer exists on the server: create a new one instead.
                        if (error.code == "not_found") {
                            // The created household gets its own id, which replaces the stale one
                            // when persisted below.
                            apiClient.createHousehold(
                                name = finalName,
                                phone = phone,
                                lat = current.lat,
                                lng = current.lng,
                                leadMinutes = current.leadMinutes,
                                channels = current.channels.toList(),
                            )
                        } else {
                            throw error
                        }
                    }
                } else {
                    apiClient.createHousehold(
                        name = finalName,
                        phone = phone,
                        lat = current.lat,
                        lng = current.lng,
                        leadMinutes = current.leadMinutes,
                        channels = current.channels.toList(),
                    )
                }
                // Persist before updating state, so a restart restores the household that the
                // server returned.
                preferences.householdId = household.id
                preferences.householdName = household.name
                preferences.householdPhone = household.phone
                preferences.householdLat = household.lat
                preferences.householdLng = household.lng
                // A new or replaced household may alert again in this session.
                alertedThisSession = false
                _state.update {
                    it.copy(
                        saving = false,
                        editing = false,
                        householdId = household.id,
                        householdName = household.name,
                        name = household.name,
                        step = 1,
                        eta = null,
                        errorMessage = null,
                        locationError = null,
                        formError = null,
                    )
                }
                startPolling()
            } catch (error: ApiException) {
                // ApiException is caught before the general Exception, so its own message is
                // shown.
                _state.update { it.copy(saving = false, errorMessage = error.message) }
                // Resume the poll paused above.
                if (editing) startPolling()
            } catch (error: Exception) {
                _state.update {
                    it.copy(saving = false, errorMessage = error.message ?: "Algo salió mal. Intenta de nuevo.")
                }
                if (editing) startPolling()
            }
        }
    }

    /** Edits the existing household from step 1. */
    fun changeHome() =
        _state.update {
            it.copy(
                editing = true,
                step = 1,
                name = it.householdName.orEmpty(),
                errorMessage = null,
                formError = null,
                locationError = null,
            )
        }

    /** Leaves edit mode without removing the household. */
    fun cancelEdit() =
        _state.update {
            it.copy(editing = false, step = 1, errorMessage = null, formError = null, locationError = null)
        }

    /**
     * Deletes the household on the server, then forgets it locally. A not_found error counts
     * as already deleted.
     */
    fun deleteHousehold() {
        val id = _state.value.householdId ?: return
        if (_state.value.saving) return
        // Polling stops and the alerts toggle clears while deleting.
        stopPolling()
        // `saving` is set before launching, so a second delete call returns early at the check
        // above.
        _state.update { it.copy(saving = true, errorMessage = null, alertsEnabled = false) }
        viewModelScope.launch {
            try {
                apiClient.deleteHousehold(id)
            } catch (error: ApiException) {
                // Any error other than not_found keeps the household locally, shows the message and
                // resumes the poll, which restores the alerts toggle from the stored preference.
                if (error.code != "not_found") {
                    _state.update { it.copy(saving = false, errorMessage = error.message) }
                    startPolling()
                    return@launch
                }
            } catch (error: Exception) {
                _state.update {
                    it.copy(saving = false, errorMessage = error.message ?: "Algo salió mal. Intenta de nuevo.")
                }
                startPolling()
                return@launch
            }
            // Reached on success or on not_found; both count as deleted.
            preferences.clearHousehold()
            alertedThisSession = false
            // Reset the state and ask the alerts service to stop.
            _state.value = UserUiState(alertsCommand = AlertsServiceCommand.Stop)
        }
    }

    /** The in-app toggle: turn the background service on and start it. */
    fun startAlertsService() {
        // The service is only started for a configured household.
        if (_state.value.householdId == null) return
        preferences.alertsServiceEnabled = true
        _state.update {
            it.copy(
                alertsEnabled = true,
                alertsError = null,
                alertsCommand = AlertsServiceCommand.Start,
            )
        }
    }

    /** The in-app toggle off: persist the preference and ask to stop the service. */
    fun stopAlertsService() {
        preferences.alertsServiceEnabled = false
        _state.update {
            it.copy(
                alertsEnabled = false,
                alertsError = null,
                alertsCommand = AlertsServiceCommand.Stop,
            )
        }
    }

    /** The alerts service could not start: roll the toggle back to off and show why. */
    fun onAlertsServiceStartFailed() {
        // Persisting off keeps init and the poll loop from turning the toggle back on.
        preferences.alertsServiceEnabled = false
        _state.update {
            it.copy(
                alertsEnabled = false,
                alertsError = UserAlertsError.START_FAILED,
                alertsCommand = null,
            )
        }
    }

    /** UI confirmation that a command was handed off; never clears [alertsEnabled]. */
    fun consumeAlertsServiceCommand() {
        // Commands are one-shot; clearing stops the same command from being handled again.
        _state.update { it.copy(alertsCommand = null) }
    }

    /** Polls the ETA every 5 s while a household exists. Safe to call repeatedly. */
    fun startPolling() {
        // Only one poll loop runs at a time. A finished or cancelled job is not active, so a new
        // loop can start.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The loop ends on its own once the household is cleared.
                val householdId = _state.value.householdId ?: break
                // Mirror the persisted toggle every cycle.
                val serviceEnabled = preferences.alertsServiceEnabled
                // Picks up changes to the stored toggle made outside this view model.
                if (serviceEnabled != _state.value.alertsEnabled) {
                    _state.update { it.copy(alertsEnabled = serviceEnabled) }
                }
                try {
                    val eta = apiClient.getEta(householdId)
                    // lastUpdated is also set on failure, so it records the last attempt rather
                    // than the last success.
                    _state.update { it.copy(eta = eta, lastUpdated = System.currentTimeMillis(), errorMessage = null) }
                    maybeNotify(eta)
                } catch (error: ApiException) {
                    _state.update {
                        it.copy(
                            lastUpdated = System.currentTimeMillis(),
                            errorMessage = error.message,
                        )
                    }
                } catch (error: CancellationException) {
                    // stopPolling() during a request: not an error to show.
                    throw error
                } catch (error: Exception) {
                    _state.update {
                        it.copy(
                            lastUpdated = System.currentTimeMillis(),
                            errorMessage = error.message ?: "Algo salió mal. Intenta de nuevo.",
                        )
                    }
                }
                // The wait follows each request, so cycles are 5 s plus request time. Cancellation
                // takes effect here as well.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Shows the approaching-truck notification once per session, only when the alerts
     * service is off.
     */
    private fun maybeNotify(eta: EtaStatus) {
        // The flag is set before showing, so later polls in this session never repeat the alert.
        if (eta.status == EtaStatus.STATUS_APPROACHING && !alertedThisSession && !preferences.alertsServiceEnabled) {
            alertedThisSession = true
            notifications.showHouseholdAlert(eta)
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        // Cleared so that startPolling launches a fresh loop.
        pollJob = null
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        const val MAP_SPAN_METERS = 700.0
        private const val POLL_INTERVAL_MS = 5_000L
    }
}
