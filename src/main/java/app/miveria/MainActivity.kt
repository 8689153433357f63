/*
 * Single entry screen: it shows the splash screen, draws edge to edge, and renders AppRoot inside
 * the app theme with the container held by the application object.
 */
package app.miveria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.miveria.presentation.theme.MiveRiaTheme
import app.miveria.ui.AppRoot

/** Single-activity Compose host for the household/driver Eco Tracker experiences. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as MiveRiaApp).container
        setContent {
            MiveRiaTheme {
                AppRoot(container = container)
            }
        }
    }
}
