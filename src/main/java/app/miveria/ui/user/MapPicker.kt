package app.miveria.ui.user

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.miveria.R
import app.miveria.util.AppFormat

/**
 * Área dibujada (sin mapa de fondo) cuyo ancho abarca [UserViewModel.MAP_SPAN_METERS] alrededor
 * del centro. Un toque informa (x, y, ancho, alto) en px; el marcador se dibuja en el punto de la
 * casa con la misma escala.
 */
@Composable
fun MapPicker(
    markerLat: Double,
    markerLng: Double,
    centerLat: Double,
    centerLng: Double,
    onPositionChange: (Float, Float, Float, Float) -> Unit,
) {
    val description = stringResource(R.string.onboarding_map_talkback)
    val markerColor = MaterialTheme.colorScheme.primary
    Box(
        Modifier
            .fillMaxWidth()
            .height(260.dp)
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .semantics { contentDescription = description }
            .pointerInput(onPositionChange) {
                detectTapGestures { tap ->
                    onPositionChange(tap.x, tap.y, size.width.toFloat(), size.height.toFloat())
                }
            }
            .drawBehind {
                val metersPerPixel = UserViewModel.MAP_SPAN_METERS / size.width
                val northMeters = (markerLat - centerLat) * AppFormat.METERS_PER_DEGREE_LAT
                val eastMeters = (markerLng - centerLng) * AppFormat.metersPerDegreeLongitude(centerLat)
                val marker = Offset(
                    (size.width / 2f + eastMeters / metersPerPixel).toFloat(),
                    (size.height / 2f - northMeters / metersPerPixel).toFloat(),
                )
                drawCircle(markerColor, radius = 10.dp.toPx(), center = marker)
            },
    )
}
