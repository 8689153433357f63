/*
 * Renders a two-step onboarding form that both creates a profile and edits an existing one. The
 * form's values come from UserUiState, and every user action is forwarded to UserViewModel, so the
 * view model owns what the form holds. The top-level screen animates between steps by comparing
 * `state.step` values. Step 1 collects the name and the home position, either from a map marker or
 * from the device location behind a runtime permission. Step 2 collects the lead time, the phone
 * number and the alert channels, then triggers activation. Small helpers at the end turn the error
 * enums and lead minutes into string resources.
 */
package app.miveria.ui.user

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.miveria.R
import app.miveria.presentation.theme.EcoSpacing
import app.miveria.ui.components.EcoCard
import app.miveria.ui.components.EcoTopBar
import app.miveria.ui.components.InlineError
import app.miveria.ui.components.PrimaryButton
import app.miveria.ui.components.QuietButton
import app.miveria.ui.components.SectionLabel
import app.miveria.ui.components.StepDots
import app.miveria.ui.components.SwitchRow
import app.miveria.util.DeviceLocation
import kotlinx.coroutines.launch

/**
 * Onboarding en 2 pasos: 1 (nombre + mapa) → 2 (selector de tiempo + canales con teléfono).
 * Se usa tanto para crear el perfil como en modo edición.
 */
@Composable
fun UserOnboardingScreen(state: UserUiState, viewModel: UserViewModel, onExit: () -> Unit) {
    // The title depends only on `state.editing`. Inside the scaffold, AnimatedContent picks its
    // transition by comparing the new step with the old one. Going forward, for example from 1 to
    // 2, the new content slides in from half its width on the right while the old one leaves a
    // third of its width to the left. Going back mirrors both offsets, so direction follows the
    // step number rather than which button was pressed.
    Scaffold(
        topBar = {
            EcoTopBar(
                title = if (state.editing) {
                    stringResource(R.string.user_change_address)
                } else {
                    stringResource(R.string.onboarding_title)
                },
                onBack = onExit,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        AnimatedContent(
            targetState = state.step,
            transitionSpec = {
                if (targetState > initialState) {
                    (slideInHorizontally(tween(260)) { it / 2 } + fadeIn(tween(260))) togetherWith
                        (slideOutHorizontally(tween(220)) { -it / 3 } + fadeOut(tween(180)))
                } else {
                    (slideInHorizontally(tween(260)) { -it / 2 } + fadeIn(tween(260))) togetherWith
                        (slideOutHorizontally(tween(220)) { it / 3 } + fadeOut(tween(180)))
                }
            },
            label = "pasoOnboarding",
        ) { step ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = EcoSpacing.screen),
            ) {
                // Each step's Column scrolls on its own, so the dots, the form and the buttons all
                // scroll together with the content.
                Spacer(Modifier.height(EcoSpacing.sm))
                // `step` comes from the AnimatedContent lambda rather than from `state.step`, so
                // while the old step animates out it keeps showing its own dot.
                StepDots(current = step, total = UserUiState.TOTAL_STEPS)
                Spacer(Modifier.height(EcoSpacing.lg))

                // Only a step value of 1 shows StepHome; every other value, not just 2, falls
                // through to StepAlerts.
                if (step == 1) {
                    StepHome(state, viewModel)
                } else {
                    StepAlerts(state, viewModel)
                }

                // The trailing spacer leaves room below the last button when the column is
                // scrolled to its end.
                Spacer(Modifier.height(EcoSpacing.xl))
            }
        }
    }
}

// ── Paso 1 — nombre y ubicación de la casa ──────────────────────────────────────────────────────
@Composable
private fun StepHome(state: UserUiState, model: UserViewModel) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when StepHome leaves composition. That
    // happens, for instance, when the step changes while a location fetch is still running.
    val scope = rememberCoroutineScope()
    // The result maps each requested permission to whether it was granted. Either one is enough:
    // fine denied with coarse granted still gives `granted = true` and starts
    // requestLocationAfterGrant. If both are denied, or the map is empty, `any` is false and the
    // view model receives PERMISSION_DENIED.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.any { it }
        if (granted) {
            scope.launch { requestLocationAfterGrant(context, model) }
        } else {
            model.onMyLocationFailed(UserLocationError.PERMISSION_DENIED)
        }
    }

    // `onLocatingStarted` runs before the branch, so `state.locating` is already set while the
    // system permission dialog is open, not only during the actual fetch. Each path then ends in a
    // view-model call: a fetch, a fetch after the grant, or `onMyLocationFailed`.
    fun onUseMyLocation() {
        model.onLocatingStarted()
        // When the permission is already held, the dialog is skipped and the current location is
        // fetched directly in `scope`.
        if (DeviceLocation.hasPermission(context)) {
            scope.launch { fetchCurrentLocation(context, model) }
        } else {
            // Fine and coarse are requested together so the user can grant either precision; the
            // callback above accepts both.
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(EcoSpacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(EcoSpacing.xxs)) {
            Text(
                text = stringResource(R.string.onboarding_step1_title),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                text = stringResource(R.string.onboarding_step1_body),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Nombre del usuario, común a los dos modos (cómo te llamamos).
        OutlinedTextField(
            value = state.name,
            onValueChange = model::onNameChange,
            label = { Text(stringResource(R.string.onboarding_name_label)) },
            placeholder = { Text(stringResource(R.string.onboarding_name_placeholder)) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
            ),
        )

        // Mapa para elegir la ubicación, con el botón de ubicación actual encima.
        Box(contentAlignment = Alignment.TopStart) {
            // The marker and the map centre come from separate state fields. Position changes from
            // the picker are reported only through `onMarkerPosition`.
            MapPicker(
                markerLat = state.lat,
                markerLng = state.lng,
                centerLat = state.mapCenterLat,
                centerLng = state.mapCenterLng,
                onPositionChange = model::onMarkerPosition,
            )
            // The button sits over the bottom centre of the map. It gets a surface-coloured
            // background so it stays readable over the map, and the horizontal padding is applied
            // after the background so it widens the coloured area.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(EcoSpacing.sm),
            ) {
                // `onClick` takes a reference to the local function, so each tap runs the whole
                // permission-or-fetch sequence above.
                QuietButton(
                    text = stringResource(R.string.onboarding_use_my_location),
                    onClick = ::onUseMyLocation,
                    modifier = Modifier.background(
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.shapes.medium,
                    ).padding(horizontal = EcoSpacing.xxs),
                )
            }

            // The locating badge is only visual. The button has no `enabled` flag, so tapping it
            // again while locating calls `onUseMyLocation` again.
            if (state.locating) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(EcoSpacing.sm)
                        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.small)
                        .padding(horizontal = EcoSpacing.sm, vertical = EcoSpacing.xxs),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(EcoSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has a null content description because the text next to it
                        // already says what is happening.
                        Icon(
                            imageVector = Icons.Filled.Place,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = stringResource(R.string.onboarding_locating),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        Text(
            text = stringResource(R.string.onboarding_map_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Both helpers return null when the state holds no error. The location error and the form
        // error are independent, so both can be shown at once.
        InlineError(message = locationErrorText(state.locationError))
        InlineError(message = formErrorText(state.formError))

        Spacer(Modifier.height(EcoSpacing.xxs))
        // nextStep does not validate; activate sends the form back to this step with formError
        // (shown above) when the coordinates are invalid.
        PrimaryButton(
            text = stringResource(R.string.action_continue),
            onClick = model::nextStep,
        )
    }
}

// ── Paso 2 — tiempo de aviso y canales ───────────────────────────────────────────────────────────
@Composable
private fun StepAlerts(state: UserUiState, model: UserViewModel) {
    val context = LocalContext.current
    // The default name is resolved here, during composition, because `stringResource` is
    // composable. `onActivate` runs from a click handler, where it could not be called.
    val defaultName = stringResource(R.string.onboarding_default_name)
    val postPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* concesión parcial: la app sigue funcionando sin notificaciones */ }

    // On API 33 (TIRAMISU) and above, with POST_NOTIFICATIONS not yet granted, the dialog is
    // launched. `activate` is then called right away without waiting for the result, so saving
    // starts while the dialog is still on screen. On older APIs only `activate` runs.
    fun onActivate() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            postPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        model.activate(defaultName = defaultName)
    }

    Column(verticalArrangement = Arrangement.spacedBy(EcoSpacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(EcoSpacing.xxs)) {
            Text(
                text = stringResource(R.string.onboarding_step2_title),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                text = stringResource(R.string.onboarding_step2_body),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The note appears only in edit mode, under the step's body text.
            if (state.editing) {
                Text(
                    text = stringResource(R.string.onboarding_edit_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Selector de tiempo de aviso: una card por opción.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(EcoSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Each option gets an equal share of the row width. A card counts as selected only
            // when its value equals `state.leadMinutes`, so a stored value missing from
            // LEAD_OPTIONS leaves no card highlighted.
            UserUiState.LEAD_OPTIONS.forEach { lead ->
                LeadOptionCard(
                    minutes = lead,
                    selected = state.leadMinutes == lead,
                    onClick = { model.onLeadChange(lead) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The phone field and the three channel switches share one card, because some channels
        // depend on a phone number, as NO_PHONE below shows.
        EcoCard {
            SectionLabel(
                text = stringResource(R.string.onboarding_channels_title),
                icon = Icons.Filled.Notifications,
            )

            // KeyboardType.Phone only chooses the on-screen keyboard; nothing here filters what is
            // typed. The raw text goes to `onPhoneChange`.
            OutlinedTextField(
                value = state.phone,
                onValueChange = model::onPhoneChange,
                label = { Text(stringResource(R.string.onboarding_phone_label)) },
                placeholder = { Text(stringResource(R.string.onboarding_phone_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                ),
            )
            Spacer(Modifier.height(EcoSpacing.xxs))
            // The same hint resource is also the placeholder. The placeholder disappears once the
            // field has text, while this line stays visible.
            Text(
                text = stringResource(R.string.onboarding_phone_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(EcoSpacing.sm))
            // Each switch is checked by membership in `state.channels`. `toggleChannel` receives
            // only the channel constant, not the new checked value, so the view model works out
            // the flip from its own state.
            SwitchRow(
                label = stringResource(R.string.channel_notification),
                checked = UserUiState.CHANNEL_PUSH in state.channels,
                onCheckedChange = { model.toggleChannel(UserUiState.CHANNEL_PUSH) },
                supportingText = stringResource(R.string.channel_notification_hint),
            )
            SwitchRow(
                label = stringResource(R.string.channel_whatsapp),
                checked = UserUiState.CHANNEL_WHATSAPP in state.channels,
                onCheckedChange = { model.toggleChannel(UserUiState.CHANNEL_WHATSAPP) },
                supportingText = stringResource(R.string.channel_whatsapp_hint),
            )
            SwitchRow(
                label = stringResource(R.string.channel_call),
                checked = UserUiState.CHANNEL_CALL in state.channels,
                onCheckedChange = { model.toggleChannel(UserUiState.CHANNEL_CALL) },
                supportingText = stringResource(R.string.channel_call_hint),
            )
        }

        // `formError` is shown on both steps. For example, NO_CHANNELS or NO_PHONE show up here,
        // while INVALID_COORDINATES sends the user back to step 1, which renders the same field.
        InlineError(message = formErrorText(state.formError))
        // state.errorMessage is shown as given, without mapping through a string resource.
        InlineError(message = state.errorMessage)

        Spacer(Modifier.height(EcoSpacing.xxs))
        // The label switches between save and activate on `state.editing`, and `state.saving`
        // drives the button's loading state.
        PrimaryButton(
            text = stringResource(
                if (state.editing) R.string.onboarding_save else R.string.onboarding_activate
            ),
            onClick = ::onActivate,
            loading = state.saving,
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Going back is disabled while `state.saving` is true, so the step cannot change
            // during a save started by `onActivate`.
            QuietButton(
                text = stringResource(R.string.action_back_step),
                onClick = model::previousStep,
                enabled = !state.saving,
            )
        }
    }
}

/** Card seleccionable del selector de tiempo, con su hint descriptivo. */
@Composable
private fun LeadOptionCard(
    minutes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing `onClick` to Surface makes the whole card clickable. Selection inverts the colours:
    // primary background with onPrimary text, against surfaceContainerLow with onSurface text.
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.large,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = EcoSpacing.sm, vertical = EcoSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(EcoSpacing.xxs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The number is shown exactly as stored, so the value 20 renders as "20" above the
            // short minutes label.
            Text(
                text = minutes.toString(),
                style = MaterialTheme.typography.displaySmall,
                color = if (selected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            Text(
                text = stringResource(R.string.common_minutes_short),
                style = MaterialTheme.typography.labelLarge,
                color = if (selected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            // The hint text comes from `leadHint`, so its wording depends only on the minutes
            // value and not on whether the card is selected.
            Text(
                text = stringResource(leadHint(minutes)),
                style = MaterialTheme.typography.bodySmall,
                color = if (selected) {
                    // On a selected card, the hint uses onPrimary at 85% alpha, so it sits just
                    // below the number and label in emphasis.
                    MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Only 10 and 20 have their own hints. Any other value falls to the 30-minute hint, not just 30
 * itself: 5 or 45 would also show it.
 */
private fun leadHint(minutes: Int): Int = when (minutes) {
    10 -> R.string.onboarding_lead_10_hint
    20 -> R.string.onboarding_lead_20_hint
    else -> R.string.onboarding_lead_30_hint
}

/**
 * The `when` covers both enum values plus null, so adding a value to UserLocationError stops this
 * expression from compiling until it gets a string. It is composable only because of
 * `stringResource`.
 */
@Composable
private fun locationErrorText(error: UserLocationError?): String? = when (error) {
    UserLocationError.PERMISSION_DENIED -> stringResource(R.string.onboarding_location_denied)
    UserLocationError.UNAVAILABLE -> stringResource(R.string.onboarding_location_unavailable)
    null -> null
}

/**
 * This mapping covers every UserFormError value plus null, in the same exhaustive way. The same
 * text appears on whichever step is showing when `formError` is set.
 */
@Composable
private fun formErrorText(error: UserFormError?): String? = when (error) {
    UserFormError.INVALID_COORDINATES -> stringResource(R.string.onboarding_error_coordinates)
    UserFormError.NO_CHANNELS -> stringResource(R.string.onboarding_error_channels)
    UserFormError.NO_PHONE -> stringResource(R.string.onboarding_error_phone)
    null -> null
}
