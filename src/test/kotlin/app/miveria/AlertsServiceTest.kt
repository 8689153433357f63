package app.miveria

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.miveria.presentation.theme.MiveRiaTheme
import app.miveria.service.AlertPollingService
import app.miveria.ui.user.UserModeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsServiceTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun toggleRunsTheServiceWhichAlertsAndStopsFromItsNotification() {
        backend()
        seedHousehold()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.tap("Soy vecino")
        compose.tap("Avisos en segundo plano")
        var started: Intent? = null
        compose.await { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(AlertPollingService::class.java.name, started!!.component?.className)

        truckAt(6.2088 + 0.009, -75.5673, 4.0)
        val controller = Robolectric.buildService(AlertPollingService::class.java, started).create().startCommand(0, 1)
        val watch = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Vigilando el camión", watch.title)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        compose.await { shadowOf(manager).allNotifications.any { it.title == "El camión se está acercando" } }

        val stop = shadowOf(watch.actions.single().actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(prefs.alertsServiceEnabled)
        advance(5)
        compose.await { runCatching { compose.onNodeWithText("Avisos en segundo plano", substring = true).assertIsOff() }.isSuccess }

        compose.tap("Avisos en segundo plano")
        compose.tap("Avisos en segundo plano")
        compose.await { shadowOf(app).nextStoppedService?.component?.className == AlertPollingService::class.java.name }
    }

    @Test
    fun startThatThrowsRollsTheToggleBack() {
        backend()
        seedHousehold()
        val refusing = object : ContextWrapper(compose.activity) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("segundo plano")
        }
        compose.runOnUiThread {
            compose.activity.setContent {
                CompositionLocalProvider(LocalContext provides refusing) {
                    MiveRiaTheme { UserModeScreen(app.container, onBack = {}) }
                }
            }
        }
        compose.tap("Avisos en segundo plano")
        compose.waitForText("No pudimos activar los avisos en segundo plano.")
        compose.onNodeWithText("Avisos en segundo plano", substring = true).assertIsOff()
        assertFalse(prefs.alertsServiceEnabled)
    }
}
