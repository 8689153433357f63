package app.miveria.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.miveria.R
import app.miveria.di.AppContainer
import app.miveria.presentation.theme.EcoSpacing
import app.miveria.ui.components.EcoCard
import app.miveria.ui.components.QuietButton

/** Selector de rol: vecino o conductor, más el enlace «acerca de» y la elección de servidor. */
@Composable
fun RoleScreen(
    container: AppContainer,
    onChooseUser: () -> Unit,
    onChooseDriver: () -> Unit,
) {
    var showServer by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val aboutUrl = stringResource(R.string.role_about_url)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(EcoSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(EcoSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_logo_mark), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.onBackground)
        Text(stringResource(R.string.brand_tagline), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        RoleCard(stringResource(R.string.role_user_card_title), stringResource(R.string.role_user_card_body), onChooseUser)
        RoleCard(stringResource(R.string.role_driver_card_title), stringResource(R.string.role_driver_card_body), onChooseDriver)
        QuietButton(text = stringResource(R.string.role_about), onClick = { uriHandler.openUri(aboutUrl) })
        QuietButton(text = stringResource(R.string.role_server), onClick = { showServer = true })
    }

    if (showServer) {
        ServerDialog(container, onClose = { showServer = false })
    }
}

@Composable
private fun RoleCard(title: String, body: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        EcoCard {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Guarda el servidor elegido en las preferencias; «predeterminado» borra la elección. */
@Composable
private fun ServerDialog(container: AppContainer, onClose: () -> Unit) {
    var chosen by remember { mutableStateOf(container.preferences.apiBaseUrl) }
    val options = listOf(
        R.string.server_option_default to null,
        R.string.server_option_local to AppContainer.LOCAL_API_URL,
        R.string.server_option_prod to AppContainer.PRODUCTION_API_URL,
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.common_close)) } },
        title = { Text(stringResource(R.string.server_dialog_title)) },
        text = {
            Column {
                Text(stringResource(R.string.server_dialog_body))
                for ((label, url) in options) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selected = chosen == url, role = Role.RadioButton, onClick = {
                                container.preferences.apiBaseUrl = url
                                chosen = url
                            })
                            .padding(vertical = EcoSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = chosen == url, onClick = null)
                        Text(stringResource(label), modifier = Modifier.padding(start = EcoSpacing.xs))
                    }
                }
            }
        },
    )
}
