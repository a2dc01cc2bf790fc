/*
 * Runs the whole app once for manual inspection, with the account chosen by a system property.
 */
package com.melbedex.proyecttech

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
 * The app's start (README): the backend stand-in on this machine, the user logged in through
 * AuthRepository, then MainActivity launched in Robolectric, its host; prints the texts the screen
 * shows. Left out of the plain test run: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * The app.user system property picks the account and defaults to SUPERVISOR. Rule order 0
     * starts BackendStub and logs in before rule order 1 launches MainActivity, so the activity
     * finds a stored session.
     */
    @get:Rule(order = 0) val backend = TestBackend(loginAs = System.getProperty("app.user", SUPERVISOR))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first walk of the unmerged semantics tree. It collects each node's Text entries, then
     * its editable text, then the texts of its children in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }

    @Test fun start() {
        Thread.sleep(1000) // the screen asks the stand-in for a pre-registration on open
        compose.waitForIdle()
        println("== ${compose.activity.title} ==  backend: ${backend.baseUrl}")
        // Blank texts are dropped, so only visible strings are printed, one per line.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
