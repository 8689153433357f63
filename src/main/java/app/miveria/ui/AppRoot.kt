package app.miveria.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import app.miveria.di.AppContainer
import app.miveria.ui.driver.DriverModeScreen
import app.miveria.ui.user.UserModeScreen

/**
 * Pantalla visible: selector de rol, modo usuario o modo conductor.
 *
 * Se guarda con `rememberSaveable`, así que sobrevive a los cambios de
 * configuración.
 */
private enum class AppMode { ROLE, USER, DRIVER }

/**
 * Raíz de la navegación. Decide la pantalla visible a partir de la
 * elección hecha en el selector de rol.
 */
@Composable
fun AppRoot(container: AppContainer) {
    // The role selector is always the starting screen.
    var mode by rememberSaveable { mutableStateOf(AppMode.ROLE) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (mode) {
            AppMode.ROLE ->
                RoleScreen(
                    container = container,
                    onChooseUser = { mode = AppMode.USER },
                    onChooseDriver = { mode = AppMode.DRIVER },
                )

            AppMode.USER -> {
                // This handler exists only while a mode screen is shown, so Back returns to the
                // role selector instead of closing the activity; on the selector itself Back keeps
                // its default behaviour.
                BackHandler { mode = AppMode.ROLE }
                // Removing the mode lands on the same selector as Back, so both exits leave the
                // same state.
                UserModeScreen(container = container, onBack = { mode = AppMode.ROLE })
            }

            AppMode.DRIVER -> {
                BackHandler { mode = AppMode.ROLE }
                DriverModeScreen(container = container, onBack = { mode = AppMode.ROLE })
            }
        }
    }
}
