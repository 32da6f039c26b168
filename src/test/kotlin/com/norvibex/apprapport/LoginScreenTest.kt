/*
 * Starts MainActivity signed out and tries an interim login with a wrong code, while
 * FirebaseFunctions.latencyMillis delays the answer by 500 ms. Before the answer arrives, the
 * typed name is still on screen. After the looper advances by the same delay, the refusal shows in
 * the dialog and the name is kept. The latency goes back to 0 in finally, so later tests get
 * immediate answers.
 */
package com.norvibex.apprapport

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.google.firebase.functions.FirebaseFunctions
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutAndAWrongInterimCodeIsRefusedInTheDialogWhenTheAnswerComesLater() {
        network(true)
        FirebaseFunctions.latencyMillis = 500
        try {
            rule.onNodeWithText("Démonstration").assertIsDisplayed()
            rule.click("Accès intérimaire")
            rule.onNode(hasSetTextAction() and hasText("Prénom et nom")).performTextInput("Sarah Moreau")
            rule.onNode(hasSetTextAction() and hasText("Code d’accès")).performTextInput("000000")
            rule.click("Se connecter")
            rule.onNodeWithText("Sarah Moreau").assertIsDisplayed()
            // idleFor moves the main looper's clock forward by exactly the configured latency, so
            // the delayed answer is delivered; waitForIdle then lets Compose redraw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); rule.waitForIdle()
            rule.onNodeWithText("Nom ou code d’accès incorrect.").assertIsDisplayed()
            rule.onNodeWithText("Sarah Moreau").assertIsDisplayed()
        } finally { FirebaseFunctions.latencyMillis = 0 }
    }
}
