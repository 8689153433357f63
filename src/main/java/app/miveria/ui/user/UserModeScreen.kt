/*
 * Builds a UserViewModel from the app container and collects its state in a lifecycle-aware way. A
 * side effect carries out any pending alerts-service command, then tells the view model the
 * command was consumed. The screen then cross-fades between onboarding and the status screen,
 * switching on showOnboarding.
 */
package app.miveria.ui.user

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.miveria.di.AppContainer
import app.miveria.service.AlertPollingService

/** Pantalla del modo usuario: alterna entre el onboarding y la pantalla de estado. */
@Composable
fun UserModeScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // The factory initializer runs only when no UserViewModel exists yet for this owner, so
    // recompositions reuse the same instance and state.
    val viewModel: UserViewModel =
        viewModel(
            factory = viewModelFactory {
                initializer {
                    UserViewModel(container.preferences, container.apiClient, container.notifications)
                }
            },
        )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Ejecuta el comando pendiente del servicio de alertas y luego lo marca como consumido.
    LaunchedEffect(state.alertsCommand) {
        when (state.alertsCommand) {
            AlertsServiceCommand.Start ->
                try {
                    AlertPollingService.start(context)
                } catch (exception: IllegalStateException) {
                    viewModel.onAlertsServiceStartFailed()
                }
            AlertsServiceCommand.Stop -> AlertPollingService.stop(context)
            null -> {}
        }
        // This runs after every branch, including null and a caught start failure.
        viewModel.consumeAlertsServiceCommand()
    }

    AnimatedContent(
        targetState = state.showOnboarding,
        transitionSpec = {
            fadeIn(animationSpec = tween(220)) togetherWith
                fadeOut(animationSpec = tween(160))
        },
        label = "estadoUsuario",
    ) { showOnboarding ->
        if (showOnboarding) {
            UserOnboardingScreen(
                state = state,
                viewModel = viewModel,
                onExit = { if (state.editing) viewModel.cancelEdit() else onBack() },
            )
        } else {
            UserStatusScreen(state = state, viewModel = viewModel, onBack = onBack)
        }
    }
}
