/*
 * Shows the driver flow as one screen whose phase comes from the view model state: with no session
 * it shows code entry, with a running route it shows the active view, and otherwise it shows
 * confirmation. State is collected in a lifecycle-aware way. Each one-shot service command becomes
 * a start or stop of the location tracking service and is then acknowledged. Starting a route
 * first checks location permission and requests it when missing; the permission callback starts
 * the route only if location was granted. Permission and service failures live in local UI state
 * and are shown beside the view model's own errors.
 */
package app.miveria.ui.driver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.miveria.R
import app.miveria.data.VisibleError
import app.miveria.di.AppContainer
import app.miveria.presentation.theme.EcoSpacing
import app.miveria.service.LocationTrackingService
import app.miveria.ui.components.EcoCard
import app.miveria.ui.components.EcoTopBar
import app.miveria.ui.components.InfoLine
import app.miveria.ui.components.InlineError
import app.miveria.ui.components.PrimaryButton
import app.miveria.ui.components.PulsingDot
import app.miveria.ui.components.StatusPill
import app.miveria.util.AppFormat

/**
 * Modo Conductor — tudo num único ecrã, por fases:
 *
 * introduzir código → confirmar (viatura · rota em grande + matrícula) →
 * em rota (GPS a ser enviado).
 */
@Composable
fun DriverModeScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // The initializer runs only when the store owner has no DriverViewModel yet, so recompositions
    // reuse the same instance built from the container's preferences and API client.
    val vm: DriverViewModel = viewModel(
        factory = viewModelFactory {
            initializer { DriverViewModel(container.preferences, container.apiClient) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so this message is lost on a configuration change. It
    // is cleared when the driver taps start again or when a permission result grants location.
    var permissionError by remember { mutableStateOf<String?>(null) }

    // Sem permissão de localização o conductor não inicia a rota.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Checks the granted state again instead of reading the result map, so fine or coarse
        // location alone is enough and a refused notification permission does not block the start.
        if (hasLocationPermission(context)) {
            permissionError = null
            vm.startRoute()
        } else {
            permissionError = context.getString(R.string.driver_error_location_permission)
        }
    }

    // O `DriverViewModel` emite comandos para o serviço Android; o token
    // resgatado viaja dentro do Start.
    LaunchedEffect(state.command) {
        // Re-runs whenever state.command changes. An IllegalStateException from either service
        // call is shown to the driver as the location permission error instead of crashing the
        // composition.
        try {
            when (val command = state.command) {
                is DriverServiceCommand.Start -> LocationTrackingService.start(context, command.token)
                DriverServiceCommand.Stop -> LocationTrackingService.stop(context)
                null -> Unit
            }
        } catch (_: IllegalStateException) {
            permissionError = context.getString(R.string.driver_error_location_permission)
        }
        // Acknowledges the command whether it succeeded, failed or was null, so the view model can
        // clear it and the same command is not handled again.
        vm.consumeServiceCommand()
    }

    // The order of checks sets precedence: a null session gives CODE even if routeRunning is true,
    // and a session with routeRunning false gives CONFIRM.
    val phase = when {
        state.session == null -> DriverPhase.CODE
        state.routeRunning -> DriverPhase.ACTIVE
        else -> DriverPhase.CONFIRM
    }
    val background = MaterialTheme.colorScheme.background

    Scaffold(topBar = { EcoTopBar(stringResource(R.string.driver_title), onBack) }, containerColor = background) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EcoSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        ) {
            Spacer(Modifier.height(EcoSpacing.xs))
            // Cross-fades between phases, fading the new phase in over 240 ms and the old one out
            // over 160 ms.
            AnimatedContent(
                targetState = phase,
                transitionSpec = { fadeIn(tween(240)) togetherWith fadeOut(tween(160)) },
                label = "faseConductor",
            ) { current ->
                when (current) {
                    DriverPhase.CODE -> CodeEntryScreen(state, vm)
                    DriverPhase.CONFIRM -> ConfirmRouteScreen(
                        state = state,
                        actionError = permissionError,
                        onStart = {
                            permissionError = null
                            if (hasLocationPermission(context)) {
                                vm.startRoute()
                            } else {
                                // The result arrives in permissionLauncher's callback above, which
                                // calls startRoute itself, so nothing more is done here.
                                permissionLauncher.launch(requiredPermissions())
                            }
                        },
                    )
                    // permissionError is passed here too, so a service start that fails after the
                    // phase has switched is still shown to the driver.
                    DriverPhase.ACTIVE -> ActiveRouteScreen(state, vm, permissionError)
                }
            }
            Spacer(Modifier.height(EcoSpacing.lg))
        }
    }
}

// --- Código do turno ----------------------------------------------------------

@Composable
private fun CodeEntryScreen(state: DriverUiState, vm: DriverViewModel) {
    Column(
        verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.driver_code_title), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)

        // The notice card appears only while a notice is set. Its text comes from noticeText, so
        // every notice has a localized string.
        state.notice?.let { notice -> NoticeCard(text = noticeText(notice)) }
        // The hint shows only when there is no notice and no error, so the space is never taken by
        // two messages at once.
        if (state.notice == null && state.error == null) {
            Text(
                stringResource(R.string.driver_code_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        CodeBoxes(state.code)

        InlineError(state.error)

        Keypad(
            onDigit = vm::pressDigit,
            onBackspace = vm::backspace,
            onClear = vm::clearCode,
        )

        // Continue is enabled only at exactly CODE_LENGTH digits, so claim never runs on a partial
        // code. While state.claiming is true, the button shows its loading state.
        PrimaryButton(
            text = stringResource(R.string.driver_continue),
            onClick = vm::claim,
            enabled = state.code.length == DriverViewModel.CODE_LENGTH,
            loading = state.claiming,
        )
    }
}

@Composable
private fun CodeBoxes(code: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(EcoSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // One box per slot. getOrNull leaves slots past the end of the code empty. isCurrent marks
        // the slot right after the last digit: for code "12", slots 0 and 1 are filled and slot 2
        // gets the primary border. When the code is full, no slot matches code.length, so no
        // border is drawn.
        for (slot in 0 until DriverViewModel.CODE_LENGTH) {
            val digit = code.getOrNull(slot)
            val isCurrent = slot == code.length
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 68.dp),
                shape = MaterialTheme.shapes.medium,
                color = when {
                    // Filled slots use primaryContainer, the current slot uses surface, and the
                    // remaining empty slots use surfaceVariant.
                    digit != null -> MaterialTheme.colorScheme.primaryContainer
                    isCurrent -> MaterialTheme.colorScheme.surface
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
                border = if (isCurrent) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                Box(Modifier.fillMaxSize().padding(vertical = EcoSpacing.sm), contentAlignment = Alignment.Center) {
                    // Fades each digit change over 120 ms. An empty slot shows empty text, so the
                    // box keeps its size.
                    AnimatedContent(
                        targetState = digit,
                        transitionSpec = { fadeIn(tween(120)) togetherWith fadeOut(tween(120)) },
                        label = "digito",
                    ) { d ->
                        Text(
                            text = d?.toString().orEmpty(),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Keypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
) {
    // Three rows of digits 1 to 9. The bottom row below adds backspace, 0 and clear, in phone
    // keypad order.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(EcoSpacing.sm)) {
        for (row in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(EcoSpacing.sm), verticalAlignment = Alignment.Top) {
                for (digit in row) {
                    // Each lambda captures its own digit string, so each button sends its own
                    // value to onDigit.
                    KeypadButton(digit, { onDigit(digit) }, Modifier.weight(1f))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(EcoSpacing.sm), verticalAlignment = Alignment.Top) {
            // The backspace glyph gets a spoken description from resources, so screen readers read
            // that text instead of the symbol.
            KeypadButton("\u232b", onBackspace, Modifier.weight(1f), stringResource(R.string.driver_keypad_delete))
            KeypadButton("0", { onDigit("0") }, Modifier.weight(1f))
            KeypadButton("C", onClear, Modifier.weight(1f), stringResource(R.string.driver_keypad_clear))
        }
    }
}

@Composable
private fun KeypadButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Com descrição, substitui a semântica do rótulo visual.
    val semantics = if (contentDescription != null) {
        // clearAndSetSemantics drops the semantics of the Text label inside and exposes only the
        // given description. Without a description, the label text itself is what is announced.
        Modifier.clearAndSetSemantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 64.dp).then(semantics),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Box(Modifier.fillMaxSize().padding(vertical = EcoSpacing.sm), contentAlignment = Alignment.Center) {
            Text(label, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

// --- Confirmação do veículo ---------------------------------------------------

@Composable
private fun ConfirmRouteScreen(
    state: DriverUiState,
    actionError: String?,
    onStart: () -> Unit,
) {
    // AnimatedContent keeps composing the outgoing phase during its fade, but with the latest
    // state. The session can therefore already be null here, and this early return then draws
    // nothing.
    val session = state.session ?: return
    Column(
        verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.driver_confirm_title), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)

        EcoCard {
            Text(stringResource(R.string.driver_vehicle_label), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = session.vehicleLabel.ifBlank { "—" },
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The plate pill is added only when a plate is present.
            if (session.vehiclePlate.isNotBlank()) {
                StatusPill(
                    text = session.vehiclePlate,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
            Spacer(Modifier.height(EcoSpacing.xs))
            Text(stringResource(R.string.driver_route_label), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = session.routeName.ifBlank { "—" },
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

        Text(
            stringResource(R.string.driver_confirm_note),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The local permission error and the view model error are separate lines, so each can
        // appear or clear without affecting the other.
        InlineError(actionError)
        InlineError(state.error)

        // Start is disabled while an end request is still in progress, so the two actions never
        // overlap.
        PrimaryButton(
            text = stringResource(R.string.driver_start_route),
            onClick = onStart,
            enabled = !state.ending,
        )
    }
}

// --- Em rota ----------------------------------------------------------------------

@Composable
private fun ActiveRouteScreen(
    state: DriverUiState,
    vm: DriverViewModel,
    actionError: String?,
) {
    // Same guard as in confirmation, for when the session is cleared while this phase is still
    // fading out.
    val session = state.session ?: return
    // Elapsed time is checkedAt minus sessionStartedAt, clamped at zero: a start of 10000 with a
    // check of 9000 gives 0, not -1000. A null start yields null, which shows the unknown-time
    // text below.
    val elapsed = state.sessionStartedAt?.let { (state.checkedAt - it).coerceAtLeast(0L) }

    Column(
        verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Estado dominante: a conexão ao servidor.
        EcoCard(containerColor = MaterialTheme.colorScheme.primaryContainer) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(EcoSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PulsingDot(color = MaterialTheme.colorScheme.primary, size = 12.dp)
                Text(
                    stringResource(R.string.driver_sending_location),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            // Without a route name, only the vehicle label is shown. Otherwise the formatted
            // string combines the vehicle and the route.
            Text(
                text = if (session.routeName.isBlank()) session.vehicleLabel
                else stringResource(R.string.driver_vehicle_summary, session.vehicleLabel, session.routeName),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
            )
            Spacer(Modifier.height(EcoSpacing.xs))
            InfoLine(
                label = stringResource(R.string.driver_time_on_route),
                value = elapsed?.let { AppFormat.formatDuration(it) } ?: stringResource(R.string.driver_time_unknown),
            )
            InfoLine(
                label = stringResource(R.string.driver_last_signal),
                value = if (state.lastTelemetryAt > 0) {
                    AppFormat.clockTime(state.lastTelemetryAt)
                } else {
                    stringResource(R.string.driver_no_signal_yet)
                },
            )
        }

        Text(
            stringResource(R.string.driver_active_note),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The raw telemetry error is mapped to a localized category. A null mapping hides the
        // line.
        InlineError(visibleErrorText(state.lastTelemetryError))
        InlineError(actionError)
        InlineError(state.error)

        // End is never disabled, only shown as loading while state.ending is true. It uses error
        // colors to set it apart from the start action.
        PrimaryButton(
            text = stringResource(R.string.driver_end_route),
            onClick = vm::endRoute,
            loading = state.ending,
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        )
    }
}

// --- Avisos e textos ------------------------------------------------------------

@Composable
private fun NoticeCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            Modifier.padding(EcoSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(EcoSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description and the notice text is what
            // gets announced.
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

@Composable
private fun noticeText(notice: DriverNotice): String = when (notice) {
    DriverNotice.ROUTE_ENDED -> stringResource(R.string.driver_notice_route_ended)
}

@Composable
private fun visibleErrorText(error: String?): String? = when (AppFormat.visibleError(error)) {
    VisibleError.NETWORK -> stringResource(R.string.driver_error_network)
    VisibleError.ROUTE_ENDED -> stringResource(R.string.driver_notice_route_ended)
    VisibleError.SERVER -> stringResource(R.string.driver_error_server)
    null -> null
}

// --- Permissões --------------------------------------------------------

private fun hasLocationPermission(context: Context): Boolean {
    // Either fine or coarse location is enough to start the route; checking both covers drivers
    // who granted only approximate location.
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    return fine || coarse
}

/** Localização + notificações (Android 13 exige o POST_NOTIFICATIONS runtime). */
private fun requiredPermissions(): Array<String> = buildList {
    // Both location permissions are requested together, so the driver can choose precise or
    // approximate access in one dialog.
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // The runtime notification permission exists only from API 33, so older versions request
    // location alone.
    if (Build.VERSION.SDK_INT >= 33) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()
