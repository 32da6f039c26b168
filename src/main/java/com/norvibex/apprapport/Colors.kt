/*
 * The app's colours: accent (ember), ink and paper, with the sheet, border, yellow and muted tones
 * that go with them.
 */
package com.norvibex.apprapport

import androidx.compose.ui.graphics.Color

val Ember = Color(194, 65, 12)
val Ink = Color(28, 27, 25)
val Paper = Color(251, 249, 244)
val Yellow = Color(250, 204, 21)
val Sheet = Color(255, 255, 255)
val Border = Color(231, 226, 214)
val muted = Color(120, 113, 102)
