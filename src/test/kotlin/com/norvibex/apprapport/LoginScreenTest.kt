package com.norvibex.apprapport

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class LoginScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutOnTheLoginScreenAndOpensTheInterimDialog() {
        rule.onNodeWithText("Démonstration").assertIsDisplayed()
        rule.onNodeWithText("Accès intérimaire").assertIsDisplayed().performClick()
        rule.onNodeWithText("Prénom et nom").assertIsDisplayed()
        rule.onNodeWithText("Code d’accès").assertIsDisplayed()
    }
}
