/*
 * Holds the assistant screen's fixed Compose pieces as lambdas stored in an object, so each is
 * created once and then reused. They cover a standalone assistant icon, an offline notice, a
 * notice that document questions are disabled, an input placeholder and a send icon. Callers must
 * invoke each one inside the scope its receiver type names.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAssistantScreenKt {
  /**
   * The content description gives screen readers a label, because this icon appears without any
   * accompanying text.
   */
  internal val assistantIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.AutoAwesome, contentDescription = "Assistant", modifier
        = Modifier.padding(12.dp), tint = Ink)
  }

  /**
   * Needs a ColumnScope, so it must run inside a Column. The null content description marks the
   * icon as decorative, since the text below carries the message.
   */
  internal val offlineNotice: @Composable ColumnScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.WifiOff, contentDescription = null, tint =
        Ember)
    Text(text =
        "Sans connexion, votre question sera gardée sur cet appareil et envoyée au retour du réseau.")
  }

  internal val documentQuestionsDisabledNotice: @Composable ColumnScope.() -> Unit = {
    Text(text =
        "Les questions sur les documents sont désactivées par l’administration.")
  }

  internal val questionPlaceholder: @Composable () -> Unit = {
    Text(text = "Question sur vos documents…")
  }

  /**
   * The RowScope receiver suits a Row-based slot such as a button body. The description is the
   * only label for this icon-only send action.
   */
  internal val sendIcon: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Send, contentDescription = "Envoyer")
  }
}
