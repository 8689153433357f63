/*
 * A launcher run as a test rather than a check. It points the app at the URL in the run.url system
 * property, lets the first screen compose and prints every text and content description on it,
 * depth first.
 */
package app.miveria

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app on Robolectric with its server setting pointed at -Drun.url and prints the
 * texts of the screen that shows (README: start the app).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // When the property is not set this stores null, which selects the default server.
        prefs.apiBaseUrl = System.getProperty("run.url")
        compose.waitForIdle()
        println("MiveRia (backend ${prefs.apiBaseUrl}):")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    /**
     * Walks the unmerged tree, so each node's own texts come out, a node's before its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }
}
