/*
 * Robolectric tests of setting up a household: naming it, placing it by a map tap or by the device
 * location, and choosing alert channels. Activating then creates the household on BackendStub and
 * stores it in prefs. Each test starts with empty prefs, so Soy vecino opens the setup form, and
 * success shows as the Eliminar mi casa button of the status screen. fix() at the end builds the
 * GPS locations that this and the other test classes feed to the shadow LocationManager.
 */
package app.miveria

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HouseholdOnboardingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun nameAndMapTapThenActivateCreatesTheHousehold() {
        backend()
        compose.tap("Soy vecino")
        compose.onNodeWithText("Nombre").performTextInput("Casa de Ana")
        // percentOffset is a fraction of the map's size, so 0.75, 0.25 lands right of and above
        // its centre however large the map is laid out.
        compose.onNodeWithContentDescription("Mapa para marcar tu casa").performTouchInput { click(percentOffset(0.75f, 0.25f)) }
        compose.tap("Continuar")
        compose.tap("Activar avisos")
        compose.waitForText("Casa de Ana")
        compose.onNodeWithText("Eliminar mi casa").assertExists()
        // A tap up and right of the centre moves the home north and east.
        assertTrue(prefs.householdLat > 6.2088 && prefs.householdLng > -75.5673)
    }

    @Test
    fun stepTwoChecksChannelsAndPhone() {
        backend()
        compose.tap("Soy vecino")
        compose.tap("Continuar")
        // The test expects Notificación to start switched on, so this tap leaves no channel
        // chosen.
        compose.tap("Notificación")
        compose.tap("Activar avisos")
        compose.waitForText("Elige al menos una forma de aviso.")
        compose.tap("WhatsApp")
        compose.tap("Activar avisos")
        // With WhatsApp chosen, a phone number becomes required.
        compose.waitForText("Escribe tu teléfono para WhatsApp o llamada.")
        compose.onNodeWithText("Teléfono").performTextInput("3001234567")
        compose.tap("Activar avisos")
        compose.waitForText("Eliminar mi casa")
        // The phone is stored exactly as typed.
        assertEquals("3001234567", prefs.householdPhone)
    }

    @Test
    fun useMyLocationHandlesDenialNoFixAndAFix() {
        backend()
        compose.tap("Soy vecino")
        compose.tap("Usar mi ubicación")
        val request = shadowOf(compose.activity).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // Delivers a denial as the system would, since Robolectric shows no dialog.
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied) }
        compose.waitForText("Sin permiso de ubicación. Toca el mapa para marcar tu casa.")

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Permission is now granted but both providers are off, so no fix can be had.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        compose.tap("Usar mi ubicación")
        compose.waitForText("No pudimos obtener tu ubicación. Toca el mapa para marcar tu casa.")

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix(6.25, -75.56))
        compose.tap("Usar mi ubicación")
        compose.tap("Continuar")
        compose.tap("Activar avisos")
        compose.waitForText("Eliminar mi casa")
        // The stored home must match the fix to within 1e-4 degrees, about 11 m of latitude.
        assertEquals(6.25, prefs.householdLat, 1e-4)
        assertEquals(-75.56, prefs.householdLng, 1e-4)
    }
}

/**
 * A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime times so
 * it reads as taken now.
 */
fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat
    longitude = lng
    accuracy = 5f
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}
