package app.miveria.ui.driver

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Content of the animated character display: the character centred, or empty when absent.
internal val codeCharacterContent: @Composable AnimatedContentScope.(Char?) -> Unit =
    { character: Char? ->
        Text(
            text = character?.toString().orEmpty(),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
