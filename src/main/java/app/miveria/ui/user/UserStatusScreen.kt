/*
 * Renders the household's truck-status screen from a UserUiState snapshot and sends the user's
 * actions to UserViewModel. UserStatusScreen lays out a scrolling column with the ETA hero card,
 * the alerts switch, error messages and two action buttons, and it owns one local flag that shows
 * a delete-confirmation dialog. EtaHeroCard works out a truck status, whole minutes and ring
 * progress from state.eta, then calls the private helpers below for pill colors, the headline, the
 * ring's accessibility text and labels. Apart from the dialog flag, every value on screen is read
 * again from state on each recomposition.
 */
package app.miveria.ui.user

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.miveria.R
import app.miveria.data.EtaStatus
import app.miveria.presentation.theme.EcoSpacing
import app.miveria.ui.components.EcoCard
import app.miveria.ui.components.EcoTopBar
import app.miveria.ui.components.InlineError
import app.miveria.ui.components.ProgressRing
import app.miveria.ui.components.QuietButton
import app.miveria.ui.components.StatusPill
import app.miveria.ui.components.SwitchRow
import app.miveria.util.AppFormat
import app.miveria.util.TruckStatus

/**
 * The top bar shows householdName, but falls back to the generic title string when the name is
 * null or blank.
 */
@Composable
fun UserStatusScreen(
    state: UserUiState,
    viewModel: UserViewModel,
    onBack: () -> Unit,
) {
    // Because this uses plain remember and not rememberSaveable, the flag is lost whenever the
    // composition is recreated.
    var showDelete by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            EcoTopBar(
                state.householdName?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.user_status_title),
                onBack,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EcoSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        ) {
            // Margen bajo la barra superior.
            Spacer(Modifier.height(EcoSpacing.sm))
            // Héroe: cuenta atrás relativa a la antelación configurada.
            EtaHeroCard(state = state)

            EcoCard {
                // The checked value comes only from state.alertsEnabled. Toggling the switch asks
                // the view model to start or stop the service and never flips anything locally, so
                // the switch moves only after the view model publishes a new state.
                SwitchRow(
                    label = stringResource(R.string.user_keep_alerts_title),
                    checked = state.alertsEnabled,
                    onCheckedChange = { enabled ->
                        if (enabled) viewModel.startAlertsService() else viewModel.stopAlertsService()
                    },
                    supportingText = stringResource(R.string.user_keep_alerts_subtitle),
                )
                // Errors from starting alerts are shown inside the same card as the switch. When
                // there is no alerts error, alertsErrorText passes null here.
                InlineError(alertsErrorText(state.alertsError))
            }
            // The general errorMessage sits outside the card, apart from the alerts-specific
            // error.
            InlineError(state.errorMessage)

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                QuietButton(
                    text = stringResource(R.string.user_change_address),
                    onClick = viewModel::changeHome,
                )
            }
            // This button only raises the confirmation flag. The household is deleted only from
            // the dialog's confirm button.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                QuietButton(
                    text = stringResource(R.string.user_delete_action),
                    onClick = { showDelete = true },
                )
            }
            Spacer(Modifier.height(EcoSpacing.lg))
        }
    }

    // The dialog is drawn after the Scaffold, outside its layout. Confirm clears the flag before
    // calling deleteHousehold, so the dialog closes whatever the deletion does; dismissing or
    // cancelling only clears the flag.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    viewModel.deleteHousehold()
                }) { Text(stringResource(R.string.user_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) {
                    Text(stringResource(R.string.user_delete_cancel))
                }
            },
            title = { Text(stringResource(R.string.user_delete_title)) },
            text = { Text(stringResource(R.string.user_delete_message)) },
        )
    }
}

// Tarjeta principal: estado arriba, anillo con el tiempo en el centro y la hora de actualización abajo.
@Composable
private fun EtaHeroCard(state: UserUiState) {
    // Every value on this card comes from the state snapshot; nothing here is remembered between
    // recompositions.
    val eta = state.eta
    val status = AppFormat.truckStatus(eta)
    val etaMinutes = AppFormat.etaMinutes(eta?.etaSeconds)
    // leadMinutes is turned into seconds so it can be compared with etaSeconds. For example, 10
    // minutes becomes 600 seconds.
    val leadSeconds = state.leadMinutes.toFloat() * 60f
    // A missing eta or a missing etaSeconds counts as 0 seconds remaining, which falls into the
    // empty-ring branch.
    val remaining = eta?.etaSeconds?.toFloat() ?: 0f
    // The result rises toward 1 as remaining falls. With a 600 s lead: 1800 s left gives 0.25, 600
    // s gives 0.5, and 60 s gives about 0.91. If leadMinutes is 0, remaining/0 is Infinity and
    // progress is 0.
    val baseProgress = if (remaining > 0f) {
        // El anillo se llena a medida que el tiempo restante baja respecto a la antelación.
        1f / (1f + remaining / leadSeconds)
    } else {
        // An ETA that is zero, negative or absent draws an empty ring, not a full one.
        0f
    }
    val (pillContainerColor, pillContentColor) = statusPillColors(status)
    // Titular bajo el anillo.
    val headline = heroHeadline(status, eta, etaMinutes)
    EcoCard(
        containerColor = MaterialTheme.colorScheme.primaryContainer,
        contentPadding = PaddingValues(EcoSpacing.lg),
    ) {
        // The status pill appears only when an eta exists. A missing eta leaves only the waiting
        // text inside the ring.
        if (eta != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                StatusPill(
                    text = statusText(status),
                    containerColor = pillContainerColor,
                    contentColor = pillContentColor,
                )
            }
            Spacer(Modifier.height(EcoSpacing.xs))
        }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Anillo de progreso con los minutos restantes en el centro.
            ProgressRing(
                progress = baseProgress,
                modifier = Modifier.size(196.dp),
                trackColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
                indicatorColor = MaterialTheme.colorScheme.primary,
                contentDescription = etaCountdownDescription(
                    state = state,
                    status = status,
                    etaMinutes = etaMinutes,
                ),
            ) {
                // The ring's centre has three cases. Known minutes show the number. A null eta
                // shows the waiting text. An eta whose minutes come back null from
                // AppFormat.etaMinutes shows the truck icon instead.
                if (etaMinutes != null) {
                    // AnimatedContent is keyed on the whole-minute value, so the fade runs only
                    // when that integer changes. The new number fades in over 280 ms while the old
                    // one fades out over 160 ms.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Fundido al cambiar el número.
                        AnimatedContent(
                            targetState = etaMinutes,
                            transitionSpec = { fadeIn(tween(280)) togetherWith fadeOut(tween(160)) },
                            label = "minutosEta",
                        ) { minutes ->
                            Text(
                                text = minutes.toString(),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.displayLarge,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Text(
                            text = stringResource(R.string.common_minutes_short),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                } else if (eta == null) {
                    Text(
                        text = stringResource(R.string.user_status_waiting),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = EcoSpacing.xl),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_stat_truck),
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.9f),
                    )
                }
            }
        }

        // The spacer belongs to the headline, so when there is no headline there is no extra gap
        // either.
        if (headline != null) {
            Spacer(Modifier.height(EcoSpacing.md))
            Text(
                text = headline,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(EcoSpacing.xs))
        val updated = state.lastUpdated
        // With no lastUpdated, the waiting-for-update text wins even if an eta exists. Distance is
        // added only when the eta carries distanceMeters.
        val updatedText = when {
            updated == null -> stringResource(R.string.user_status_waiting_update)
            eta?.distanceMeters != null -> stringResource(
                R.string.user_status_updated_with_distance,
                AppFormat.clockTime(updated),
                AppFormat.formatDistance(eta.distanceMeters),
            )
            else -> stringResource(
                R.string.user_status_updated,
                AppFormat.clockTime(updated),
            )
        }
        Text(
            text = updatedText,
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        val vehicleLabel = eta?.vehicleLabel
        val routeName = eta?.routeName
        // The vehicle line appears only when the label is not blank. The route name is added
        // through the formatted string only when it is also not blank; otherwise the bare label is
        // shown.
        if (!vehicleLabel.isNullOrBlank()) {
            val vehicleText = if (!routeName.isNullOrBlank()) {
                stringResource(R.string.user_status_vehicle, vehicleLabel, routeName)
            } else {
                vehicleLabel
            }
            Text(
                text = vehicleText,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The order of branches matters. PASSING_NOW is checked before the generic arriving text. An eta
 * with null minutes gets a hint only for NOT_STARTED or UNKNOWN, so ON_ROUTE or APPROACHING
 * without minutes, or no eta at all, returns null and no headline is drawn.
 */
@Composable
private fun heroHeadline(
    status: TruckStatus,
    eta: EtaStatus?,
    etaMinutes: Int?,
): String? = when {
    etaMinutes != null && status == TruckStatus.PASSING_NOW ->
        stringResource(R.string.user_status_passing)
    etaMinutes != null ->
        stringResource(R.string.user_status_arriving, AppFormat.formatEtaLong(eta?.etaSeconds))
    eta != null && status == TruckStatus.NOT_STARTED ->
        stringResource(R.string.user_status_not_started_hint)
    eta != null && status == TruckStatus.UNKNOWN ->
        stringResource(R.string.user_status_unknown)
    else -> null
}

/**
 * This is the ring's accessibility text. It follows heroHeadline's order but covers every case. A
 * missing eta reads as waiting, and null minutes read as the plain status label. Arriving inserts
 * a short literal such as "~7 min" where the headline uses formatEtaLong.
 */
@Composable
private fun etaCountdownDescription(
    state: UserUiState,
    status: TruckStatus,
    etaMinutes: Int?,
): String = when {
    state.eta == null -> stringResource(R.string.user_status_waiting)
    etaMinutes == null -> statusText(status)
    status == TruckStatus.PASSING_NOW -> stringResource(R.string.user_status_passing)
    else -> stringResource(R.string.user_status_arriving, "~$etaMinutes min")
}

/** Etiqueta legible del estado del camión. */
@Composable
private fun statusText(status: TruckStatus): String = when (status) {
    TruckStatus.NOT_STARTED -> stringResource(R.string.truck_status_not_started)
    TruckStatus.ON_ROUTE -> stringResource(R.string.truck_status_on_route)
    TruckStatus.APPROACHING -> stringResource(R.string.truck_status_approaching)
    TruckStatus.PASSING_NOW -> stringResource(R.string.truck_status_passing_now)
    TruckStatus.UNKNOWN -> stringResource(R.string.truck_status_unknown)
}

@Composable
private fun statusPillColors(status: TruckStatus): Pair<Color, Color> = when (status) {
    TruckStatus.PASSING_NOW -> MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary
    TruckStatus.APPROACHING -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    TruckStatus.ON_ROUTE -> MaterialTheme.colorScheme.surface to MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.surface to MaterialTheme.colorScheme.onSurfaceVariant
}

// Mensaje localizado para el error de las alertas.
@Composable
private fun alertsErrorText(error: UserAlertsError?): String? = when (error) {
    UserAlertsError.START_FAILED -> stringResource(R.string.user_alerts_start_error)
    null -> null
}
