/*
 * Robolectric tests of the household status screen against BackendStub. BackendStub's ETA is the
 * nearest active truck's haversine distance divided by its speed, compared with the household's
 * lead time. truckAt moves one truck by latitude offsets from home, and advance(5) lets the
 * screen's 5 s poll pick up each new ETA. Other tests cover the one-time in-app alert, editing the
 * address by patching or re-creating the household, deleting it, and restarting with a stored
 * household and background alerts on.
 */
package app.miveria

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import app.miveria.data.ApiException
import app.miveria.service.AlertPollingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HouseholdStatusTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The same point seedHousehold uses by default, so the offsets below are measured from the
     * stored home.
     */
    private val home = 6.2088 to -75.5673

    @Test
    fun statusShowsWhatTheBackendComputes() {
        val stub = backend()
        // With no truck reported yet, BackendStub answers no_active_truck.
        seedHousehold(home.first, home.second, lead = 10)
        compose.tap("Soy vecino")
        compose.waitForText("Sin salir")
        compose.onNodeWithText("Te avisaremos cuando empiece la ruta.").assertExists()

        // 0.054 degrees of latitude is about 6004 m, so 1501 s at 4 m/s. That is over the 600 s
        // lead, so BackendStub says far, and over 1200 s, so the app shows En ruta.
        val truck = truckAt(home.first + 0.054, home.second, 4.0)
        advance(5)
        compose.waitForText("Llega en ~26 min")
        compose.onNodeWithText("En ruta").assertExists()
        compose.onNodeWithText("Camión 12 · Ruta Centro").assertExists()
        compose.waitForText("· a 6.0 km", substring = true)

        // 0.009 degrees is about 1001 m, or 250 s. That is within the lead, so approaching, and
        // between 241 and 1200 s, so Se acerca.
        truckAt(home.first + 0.009, home.second, 4.0, truck)
        advance(5)
        compose.waitForText("Se acerca")
        // 0.0009 degrees is about 100 m, or 25 s, under 240 s, so the passing message shows.
        truckAt(home.first + 0.0009, home.second, 4.0, truck)
        advance(5)
        compose.waitForText("¡Está pasando por tu casa!")

        stub.stop()
        advance(5)
        // The message names the host and port, so it shows the failed poll was aimed at this
        // server.
        compose.waitForText("No pudimos conectar con 127.0.0.1:${stub.port}. Revisa tu conexión.")
    }

    @Test
    fun approachingTruckAlertsOnceInTheApp() {
        backend()
        seedHousehold(home.first, home.second)
        // The truck is already 250 s away when the screen opens, so the first poll is approaching
        // and should post the alert.
        val truck = truckAt(home.first + 0.009, home.second, 4.0)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.tap("Soy vecino")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        compose.await { shadowOf(manager).allNotifications.isNotEmpty() }
        val alert = shadowOf(manager).allNotifications.single()
        assertEquals("El camión se está acercando", alert.extras.getString(Notification.EXTRA_TITLE))

        manager.cancelAll()
        // 0.008 degrees is about 890 m, or 222 s, still within the lead. Once the screen shows
        // this reading, no second notification may have been posted.
        truckAt(home.first + 0.008, home.second, 4.0, truck)
        advance(5)
        compose.waitForText("· a 889 m", substring = true)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun changeAddressPatchesOrRecreatesTheHousehold() {
        backend()
        val id = seedHousehold(home.first, home.second)
        compose.tap("Soy vecino")
        compose.tap("Cambiar dirección")
        // A tap below and left of centre moves the home south and west.
        compose.onNodeWithContentDescription("Mapa para marcar tu casa").performTouchInput { click(percentOffset(0.25f, 0.75f)) }
        compose.tap("Continuar")
        compose.tap("Guardar cambios")
        compose.waitForText("Eliminar mi casa")
        // The backend still had the household, so the edit patched it and the id is kept.
        assertEquals(id, prefs.householdId)
        assertTrue(prefs.householdLat < home.first && prefs.householdLng < home.second)

        // With the household gone on the backend, the patch meets not_found, and the app is
        // expected to create a new household under a new id.
        runBlocking { app.container.apiClient.deleteHousehold(id) }
        compose.tap("Cambiar dirección")
        compose.tap("Continuar")
        compose.tap("Guardar cambios")
        compose.await { prefs.householdId != id && prefs.householdId != null }
        compose.waitForText("Eliminar mi casa")
    }

    @Test
    fun deleteRemovesTheHouseholdAndNotFoundCountsAsDeleted() {
        backend()
        val id = seedHousehold()
        compose.tap("Soy vecino")
        compose.tap("Eliminar mi casa")
        compose.onNodeWithText("¿Eliminar tu casa?").assertExists()
        compose.tap("Eliminar")
        compose.waitForText("Configura tu casa")
        assertNull(prefs.householdId)
        // BackendStub no longer knows the id, so the household was deleted there and not only in
        // prefs.
        val gone = runCatching { runBlocking { app.container.apiClient.getEta(id) } }.exceptionOrNull()
        assertEquals("not_found", (gone as ApiException).code)

        // Already gone on the backend: the delete still goes through.
        compose.tap("Continuar")
        compose.tap("Activar avisos")
        compose.waitForText("Eliminar mi casa")
        runBlocking { app.container.apiClient.deleteHousehold(prefs.householdId!!) }
        compose.tap("Eliminar mi casa")
        compose.tap("Eliminar")
        compose.waitForText("Configura tu casa")
        assertNull(prefs.householdId)
    }

    @Test
    fun failedDeleteKeepsTheHouseholdAndResumesPollingAndAlerts() {
        val stub = backend()
        seedHousehold()
        // Background alerts are switched on so the test can check they survive a failed delete.
        prefs.alertsServiceEnabled = true
        compose.tap("Soy vecino")
        compose.waitForText("Actualizado a las", substring = true)
        // With the server stopped, the delete fails with a connection error.
        stub.stop()
        compose.tap("Eliminar mi casa")
        compose.tap("Eliminar")
        compose.waitForText("No pudimos conectar con 127.0.0.1:${stub.port}. Revisa tu conexión.")
        // After the next poll, the status screen must be back with the background switch still on.
        advance(5)
        compose.waitForText("Eliminar mi casa")
        compose.onNodeWithText("Avisos en segundo plano", substring = true).assertIsOn()
    }

    @Test
    fun restartWithStoredHouseholdPollsAndRestartsBackgroundAlerts() {
        backend()
        seedHousehold()
        prefs.alertsServiceEnabled = true
        compose.tap("Soy vecino")
        compose.waitForText("Actualizado a las", substring = true)
        compose.onNodeWithText("Avisos en segundo plano", substring = true).assertIsOn()
        // The first recorded service start must be AlertPollingService.
        assertEquals(AlertPollingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
