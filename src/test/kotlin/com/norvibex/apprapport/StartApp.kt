/*
 * Runs the app once as a tool rather than as a check. It starts MainActivity online and taps each
 * label from the app.clicks property in order. It then saves a PNG of the first root and prints
 * every text and edited value found in the semantics tree. Native graphics mode lets
 * captureToImage draw real pixels.
 */
package com.norvibex.apprapport

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README: "Start the app"), not part of the test run: clicks the texts given in
 * -Dapp.clicks (separated by "|"), then writes target/screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The device is online, as a tablet in the field usually is.
        network(true)
        rule.waitForIdle()
        // Labels are split on "|" and blanks are dropped. An empty or missing property therefore
        // captures the start screen.
        System.getProperty("app.clicks").orEmpty().split('|').filter { it.isNotBlank() }.forEach { label ->
            val node = rule.onAllNodesWithText(label).onFirst()
            // Scrolling fails outside a scrolling container, so the label is still tapped where it
            // sits.
            runCatching { node.performScrollTo() }
            node.performClick()
            // One second of the main clock passes after each tap so the screen settles before the
            // next label.
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
        }
        // Only the first root is drawn. The text walk below visits every root.
        val bitmap = rule.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png; texts on screen:")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                // Edited text is printed in brackets, to tell field contents apart from labels.
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
                node.children.forEach(::visit)
            }
            visit(root)
        }
    }
}
