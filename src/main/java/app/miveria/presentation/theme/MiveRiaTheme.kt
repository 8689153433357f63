package app.miveria.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import app.miveria.R

/** Tema Material 3 de la app, con los colores de marca de res/values/colors.xml. */
@Composable
fun MiveRiaTheme(content: @Composable () -> Unit) {
    val deepGreen = colorResource(R.color.brand_deep_green)
    val freshGreen = colorResource(R.color.brand_fresh_green)
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = freshGreen,
            onPrimary = Color.Black,
            secondary = deepGreen,
            background = colorResource(R.color.background_dark),
        )
    } else {
        lightColorScheme(
            primary = deepGreen,
            onPrimary = Color.White,
            secondary = freshGreen,
            background = colorResource(R.color.background_light),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/** Espaciados comunes de las pantallas. */
object EcoSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val screen = 20.dp
}
