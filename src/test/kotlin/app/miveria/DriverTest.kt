/*
 * Robolectric tests of the driver flow against BackendStub: entering a shift code on the on-screen
 * keypad, claiming it, starting the route with location permission, and stopping when the driver
 * or the backend ends the session. Robolectric only records the service intents the app starts and
 * stops. So trackingServiceStarted reads the recorded intent, and startRoute builds and starts
 * LocationTrackingService from it by hand; location fixes then go in through the shadow
 * LocationManager. Tests read prefs to see what the service wrote and call advance() so the
 * screen's 5 s poll shows it.
 */
package app.miveria

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.filter
import app.miveria.data.ApiException
import app.miveria.service.LocationTrackingService
import app.miveria.stubs.BackendStub
import app.miveria.util.AppFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Only clickable nodes count, because a digit can also appear as plain text, such as in the
     * code already entered; the first clickable match is pressed.
     */
    private fun key(digit: Char) =
        compose.onAllNodesWithText(digit.toString()).filter(hasClickAction()).onFirst().performClick()

    private fun enterCode(code: String) {
        // Clears what earlier attempts left, so each call enters exactly the given code.
        compose.onNodeWithContentDescription("Borrar todo").performClick()
        code.forEach(::key)
        compose.tap("Continuar")
    }

    private fun trackingServiceStarted(): Intent {
        var started: Intent? = null
        // nextStartedService removes the intent it returns from Robolectric's queue, so a later
        // call waits for a new start.
        compose.await { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(LocationTrackingService::class.java.name, started!!.component?.className)
        return started!!
    }

    private fun claimShift() {
        compose.tap("Soy conductor")
        enterCode(SHIFT.code)
    }

    /** Grants location and starts the claimed route; returns the running service. */
    private fun startRoute(): LocationTrackingService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        compose.tap("Iniciar ruta")
        // startCommand runs the service's start handling with the intent the app built and startId
        // 1.
        return Robolectric.buildService(LocationTrackingService::class.java, trackingServiceStarted()).create().startCommand(0, 1).get()
    }

    @Test
    fun keypadClaimShowsVehiclePlateAndRoute() {
        backend()
        compose.tap("Soy conductor")
        "4829137".forEach(::key)
        // For the asserts below to hold, entry must stop at six digits: the 7 typed last is
        // dropped, Borrar removes the 3 to leave 48291, and Continuar stays disabled until the 3
        // restores 482913, the SHIFT code.
        compose.onNodeWithContentDescription("Borrar").performClick()
        compose.onNodeWithText("Continuar").assertIsNotEnabled()
        key('3')
        compose.onNodeWithText("Continuar").assertIsEnabled()
        compose.tap("Continuar")
        compose.waitForText("Confirma tu ruta")
        for (text in listOf("Camión 12", "KLM-204", "Ruta Centro")) compose.onNodeWithText(text).assertExists()
        assertEquals(SHIFT.routeName, prefs.loadDriverSession()?.routeName)
    }

    @Test
    fun wrongExpiredOrClaimedCodesShowTheirMessages() {
        // The second code has expiresAt 0, so BackendStub's clock check answers code_expired.
        // truckAt claims SHIFT from another device id, so the app's own claim of SHIFT gets
        // code_already_claimed. 999999 is in no list and gives invalid_code.
        backend(SHIFT, BackendStub.ShiftCode("111111", "Camión 3", "AAA-111", "Ruta Sur", expiresAt = 0L))
        truckAt(6.2, -75.5, 4.0)
        compose.tap("Soy conductor")
        enterCode("999999")
        compose.waitForText("Ese código no existe. Revísalo e intenta de nuevo.")
        enterCode("111111")
        compose.waitForText("El código venció. Pídele uno nuevo a tu empresa.")
        enterCode(SHIFT.code)
        compose.waitForText("Ese código ya lo usa otro teléfono.")
    }

    @Test
    fun startRouteAsksForLocationThenSendsTelemetry() {
        val stub = backend()
        claimShift()
        compose.tap("Iniciar ruta")
        // Robolectric shows no permission dialog, so the test reads the request the activity made
        // and answers it with every permission denied.
        val request = shadowOf(compose.activity).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied) }
        compose.waitForText("Necesitamos tu ubicación para iniciar la ruta.")

        val service = startRoute()
        assertEquals("Ruta en curso", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        shadowOf(locationManager).simulateLocation(fix(6.21, -75.56))
        // lastTelemetryAt turns non-zero once BackendStub has accepted the point; advance(5) then
        // lets the screen's poll show that time.
        compose.await { prefs.lastTelemetryAt > 0 }
        advance(5)
        compose.waitForText(AppFormat.clockTime(prefs.lastTelemetryAt))

        // With the server stopped the next fix cannot be sent, and the test expects
        // prefs.lastTelemetryError to read network and the screen to show the offline message.
        stub.stop()
        advance(15)
        shadowOf(locationManager).simulateLocation(fix(6.22, -75.56))
        compose.await { prefs.lastTelemetryError == "network" }
        advance(5)
        compose.waitForText("Sin conexión: no pudimos enviar tu ubicación.")
    }

    @Test
    fun endRouteEndsTheSessionAndStopsTheService() {
        backend()
        claimShift()
        startRoute()
        // The session is read before ending the route, because ending it clears it from prefs.
        val session = prefs.loadDriverSession()!!
        compose.tap("Terminar ruta")
        compose.waitForText("Código del turno")
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(prefs.loadDriverSession())
        // Reusing the old token sends telemetry straight to BackendStub, whose session lookup
        // refuses an ended session with 409 session_ended.
        val refused = runCatching { truckAt(6.2, -75.5, 4.0, session) }.exceptionOrNull()
        assertEquals("session_ended", (refused as ApiException).code)
    }

    @Test
    fun routeEndedByTheBackendReturnsToCodeEntry() {
        backend()
        claimShift()
        val service = startRoute()
        // Ends the session outside the app, so telemetry for the next fix gets session_ended and
        // the service is expected to stop itself.
        runBlocking { app.container.apiClient.endSession(prefs.loadDriverSession()!!.token) }
        shadowOf(locationManager).simulateLocation(fix(6.21, -75.56))
        compose.await { shadowOf(service).isStoppedBySelf }
        advance(5)
        compose.waitForText("Tu ruta terminó.")
        compose.onNodeWithText("Código del turno").assertExists()
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun restartWithARunningRouteShowsItAndRestartsTheService() {
        backend()
        // Claims with the app's own device id and stores the session with routeRunning set, as if
        // the app restarted mid-route; the driver screen should then show the running route
        // without asking for a code.
        val session = runBlocking { app.container.apiClient.claim(SHIFT.code, prefs.deviceId, prefs.deviceName) }
        prefs.saveDriverSession(session)
        prefs.routeRunning = true
        compose.tap("Soy conductor")
        compose.waitForText("Enviando ubicación")
        // The restarted service must get the stored session token as its token extra.
        assertEquals(session.token, trackingServiceStarted().getStringExtra("token"))
    }
}
