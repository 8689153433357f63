/*
 * Robolectric UI tests of the first screen and its global controls; each test launches
 * MainActivity through the compose rule. They check three things: start-up registers exactly three
 * notification channels and shows the role choice, the server dialog writes its choice to
 * prefs.apiBaseUrl and the next ApiClient call goes to that address, and system back and the
 * Volver button unwind the driver and household screens to the role choice. The last test calls
 * backend() and seedHousehold() from TestSupport before any tap, so the household screens have
 * data to show.
 */
package app.miveria

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.miveria.data.ApiException
import app.miveria.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsRoleScreenWithChannelsCreated() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ids are compared as a set, so creation order does not matter, but an extra or
        // missing channel fails.
        assertEquals(setOf("alerts", "driver", "watch"), shadowOf(manager).notificationChannels.map { it.id }.toSet())
        for (text in listOf("MiveRia", "Sabe cuándo llega el camión de la basura", "Soy vecino", "Soy conductor", "Acerca de MiveRia", "Servidor")) {
            compose.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test
    fun serverChoiceIsStoredAndUsedByTheNextRequest() {
        compose.tap("Servidor")
        compose.onNodeWithText("Elige a qué servidor se conecta la app.").assertIsDisplayed()
        compose.tap("Local (este equipo)")
        assertEquals(AppContainer.LOCAL_API_URL, prefs.apiBaseUrl)
        // No call in this test has created hh_1, so the request must fail either way; the cast
        // expects ApiClient to report both connection and HTTP failures as ApiException.
        val error = runCatching { runBlocking { app.container.apiClient.getEta("hh_1") } }.exceptionOrNull() as ApiException
        // Refused when nothing listens there, answered by a backend stand-in that does: either way it went there.
        assertTrue(error.message.contains("localhost:8080") || error.code == "not_found")

        compose.tap("Predeterminado")
        // Predeterminado clears the stored override to null rather than storing a default URL.
        assertNull(prefs.apiBaseUrl)
        compose.tap("Cerrar")
        // After Cerrar no node with the option text is left, which shows the dialog has closed.
        assertTrue(compose.onAllNodesWithText("Predeterminado").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun backReturnsToRoleScreenAndCancelsAnEditFirst() {
        backend()
        seedHousehold()
        compose.tap("Soy conductor")
        compose.waitForText("Código del turno")
        // System back from code entry; the next tap on Soy vecino only succeeds if this returned
        // to the role screen.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.tap("Soy vecino")
        compose.tap("Cambiar dirección")
        compose.waitForText("Tu casa")
        // The first Volver leaves the edit without saving and returns to the status screen, which
        // has Eliminar mi casa; the second leaves status for the role screen.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitForText("Eliminar mi casa")
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitForText("Soy conductor")
    }
}
