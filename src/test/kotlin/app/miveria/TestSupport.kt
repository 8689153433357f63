/*
 * Helpers shared by the test classes. backend() starts BackendStub and points prefs at it, so it
 * must run before any call that reaches the server. seedHousehold and truckAt then create data
 * through the app's own ApiClient, and the Compose helpers wait up to 10 s for a text before
 * acting on it. advance() moves Robolectric's main-looper clock so the app's 5 s timers fire.
 */
package app.miveria

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.miveria.data.AppPreferences
import app.miveria.data.DriverSession
import app.miveria.data.TelemetryPoint
import app.miveria.stubs.BackendStub
import java.net.HttpURLConnection
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use reads the application of the test now running.
 */
val app: MiveRiaApp get() = ApplicationProvider.getApplicationContext()
val prefs: AppPreferences get() = app.container.preferences

val SHIFT = BackendStub.ShiftCode("482913", "Camión 12", "KLM-204", "Ruta Centro")

/** Starts the backend stand-in on a free port and points the app's server setting at it. */
fun backend(vararg codes: BackendStub.ShiftCode = arrayOf(SHIFT)): BackendStub {
    allowPatch()
    val stub = BackendStub(codes.toList()).start(0)
    // Set before any tap, so the app's first request already goes to this port.
    prefs.apiBaseUrl = "http://127.0.0.1:${stub.port}"
    return stub
}

/** Android's HTTP stack sends PATCH; the JVM's HttpURLConnection, which Robolectric uses, refuses it. */
@Suppress("UNCHECKED_CAST")
fun allowPatch() {
    val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    val methods = field.get(null) as Array<String>
    // setRequestMethod only accepts names in this static array, so PATCH takes the place of TRACE
    // in the same slot. The check keeps a second call from looking up TRACE after it is gone.
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

/** Stores a household created on the backend, as the app does after activation. */
fun seedHousehold(lat: Double = 6.2088, lng: Double = -75.5673, lead: Int = 10): String = runBlocking {
    val household = app.container.apiClient.createHousehold("Casa", "", lat, lng, lead, listOf("push"))
    prefs.householdId = household.id
    prefs.householdName = household.name
    prefs.householdLat = household.lat
    prefs.householdLng = household.lng
    household.id
}

/** Claims [SHIFT] from another device and reports the truck at a point. */
fun truckAt(lat: Double, lng: Double, speedMps: Double, session: DriverSession? = null): DriverSession = runBlocking {
    // Without a session this claims SHIFT as otro-telefono, so the app's own device can no longer
    // claim it. Another call without a session gets that same session back from BackendStub, and
    // passing the returned session moves the same truck.
    val truck = session ?: app.container.apiClient.claim(SHIFT.code, "otro-telefono", "Otro")
    app.container.apiClient.sendTelemetry(truck.token, listOf(TelemetryPoint(lat, lng, speedMps, null, null)))
    truck
}

/** Lets the view models' and services' timers (5 s polls) run. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * With substring set, the text may appear anywhere inside a node's text.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Idles the app (main looper and composition) until [condition] holds. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    // Idling before each check lets posted work and recomposition finish first.
    waitForIdle()
    condition()
}

fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    // Scrolls first where the node sits in a scrolling column; dialogs have none.
    val node = onNodeWithText(text)
    // A failed scroll is dropped, so the click still happens.
    runCatching { node.performScrollTo() }
    node.performClick()
}
