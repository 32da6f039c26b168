/*
 * Keeps fixed pieces of screen content (labels, icons, a logo, a monogram) as Compose lambdas held
 * in vals of one object, so each lambda is created once and the same instance is handed to button,
 * dialog and bar slots on every recomposition. Lambdas typed () -> Unit fill single-content slots
 * such as titles, icons and dialog text, while RowScope receivers fill row-based slots such as
 * button content, where children sit side by side and can take weight. Nothing is captured except
 * top-level colors and resources, so there is no state to share and no call order to keep.
 */
package com.norvibex.apprapport

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas without captured state, shared as singletons by the MainActivity screens.
internal object ComposableSingletonsMainActivity {
  /**
   * The content description is what accessibility services announce, because this icon carries no
   * visible label.
   */
  internal val notificationsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Notifications,
      contentDescription = "Notifications",
    )
  }
  /**
   * The RowScope receiver means this is meant for a row-shaped slot such as a button's content,
   * unlike the plain lambda below.
   */
  internal val closeNotificationsLabel: @Composable RowScope.() -> Unit = {
    Text("Fermer")
  }
  internal val informationTitle: @Composable () -> Unit = {
    Text("Information")
  }
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }
  /**
   * The fixed 48dp size means the logo is drawn at that size whatever the drawable's own
   * dimensions are.
   */
  internal val logo: @Composable () -> Unit = {
    Image(
      painter = painterResource(R.drawable.logo),
      contentDescription = "Atelier Exemple",
      modifier = Modifier.size(48.dp)
    )
  }
  /**
   * This link and the next use 12sp in the ink color, while the two after them use 11sp in muted,
   * which makes those two read as secondary.
   */
  internal val privacyLink: @Composable RowScope.() -> Unit = {
    Text(
      text = "Confidentialité",
      color = Ink,
      fontSize = 12.sp
    )
  }
  internal val termsLink: @Composable RowScope.() -> Unit = {
    Text(
      text = "Conditions",
      color = Ink,
      fontSize = 12.sp
    )
  }
  internal val interimAccessLink: @Composable RowScope.() -> Unit = {
    Text(
      text = "Accès intérimaire",
      color = muted,
      fontSize = 11.sp
    )
  }
  internal val demoLink: @Composable RowScope.() -> Unit = {
    Text(
      text = "Démonstration",
      color = muted,
      fontSize = 11.sp
    )
  }
  /**
   * This title and the two field labels after it are plain () -> Unit lambdas, the shape that
   * single-content slots take.
   */
  internal val interimDialogTitle: @Composable () -> Unit = {
    Text("Accès intérimaire")
  }
  internal val interimNameLabel: @Composable () -> Unit = {
    Text("Prénom et nom")
  }
  internal val interimCodeLabel: @Composable () -> Unit = {
    Text("Code d’accès")
  }
  internal val signInLabel: @Composable RowScope.() -> Unit = {
    Text("Se connecter")
  }
  internal val closeInterimLabel: @Composable RowScope.() -> Unit = {
    Text("Fermer")
  }
  internal val gpsChoiceTitle: @Composable () -> Unit = {
    Text("Choisir un GPS")
  }
  internal val closeGpsChoiceLabel: @Composable RowScope.() -> Unit = {
    Text("Fermer")
  }
  /**
   * The fixed 42dp box with centered content keeps the two-letter monogram square whatever the
   * glyphs' width.
   */
  internal val monogram: @Composable () -> Unit = {
    Box(
      modifier = Modifier.size(42.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = "AE",
        color = Ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.Black,
      )
    }
  }
  /**
   * weight(1f) gives the text all width left after the icon, which pushes the arrow to the row's
   * end. For example, a 300dp row with a 24dp icon leaves 276dp for the text. This is only
   * possible because of the RowScope receiver.
   */
  internal val startReportLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Démarrer le rapport",
      modifier = Modifier.weight(1f),
      fontWeight = FontWeight.Bold,
    )
    Icon(
      imageVector = Icons.Outlined.ArrowForward,
      contentDescription = null,
    )
  }
  /**
   * The icon has a null description because the text beside it already names the action. The 4dp
   * spacer keeps the two from touching.
   */
  internal val directionsWithIconLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Navigation, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text("Itinéraire")
  }
  internal val callLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Call, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text("Appeler")
  }
  internal val wholeAgendaLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Tout l’agenda",
      color = Ink,
    )
  }
  internal val directionsLabel: @Composable RowScope.() -> Unit = {
    Text("Itinéraire")
  }
  internal val matchingEbpClientLabel: @Composable RowScope.() -> Unit = {
    Text("Client EBP correspondant")
  }
  internal val createReportLabel: @Composable RowScope.() -> Unit = {
    Text("Créer un rapport")
  }
  /**
   * This single glyph and the one after it are drawn at 24sp so they are large enough to tap as
   * back and forward controls.
   */
  internal val previousDayLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "‹",
      color = Ink,
      fontSize = 24.sp,
    )
  }
  internal val nextDayLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "›",
      color = Ink,
      fontSize = 24.sp,
    )
  }
  /**
   * This icon stands alone, so unlike the icons inside labelled rows it needs a description.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = "Actualiser",
    )
  }
  /**
   * This uses the same weight pattern as the start button, so the chevron stays at the far right
   * edge.
   */
  internal val vehiclesAndDocumentsLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Véhicules & documents",
      modifier = Modifier.weight(1f),
    )
    Icon(
      imageVector = Icons.Outlined.ChevronRight,
      contentDescription = null,
    )
  }
  internal val privacySettingLabel: @Composable RowScope.() -> Unit = {
    Text("Confidentialité et données personnelles")
  }
  internal val termsSettingLabel: @Composable RowScope.() -> Unit = {
    Text("Conditions d’utilisation")
  }
  /**
   * The 10dp gap is wider than the 4dp used in the action buttons.
   */
  internal val updatesLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.SystemUpdate, contentDescription = null)
    Spacer(Modifier.width(10.dp))
    Text("Mises à jour · 1.0.19")
  }
  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Se déconnecter")
  }
  internal val unblockWithoutPricingLabel: @Composable RowScope.() -> Unit = {
    Text("Débloquer sans tarifs")
  }
  /**
   * This title and the body text after it form a confirmation dialog that warns which parts of the
   * report are removed and which are kept.
   */
  internal val unblockDialogTitle: @Composable () -> Unit = {
    Text("Débloquer ce rapport ?")
  }
  internal val unblockDialogText: @Composable () -> Unit = {
    Text("Les tarifs de ce rapport seront retirés. Les autres réponses, photos et signatures seront conservées. Aucun paiement SumUp ne sera possible si le rapport est envoyé sans montant.")
  }
  /**
   * This is the dialog's confirm label, and the Annuler lambda that follows is its dismiss label.
   */
  internal val removePricingAndRetryLabel: @Composable RowScope.() -> Unit = {
    Text("Retirer les tarifs et réessayer")
  }
  internal val cancelUnblockLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
  }
  /**
   * Like the other button labels, this is a RowScope lambda with no styling of its own, so it
   * takes the button's default text style.
   */
  internal val markAsReadLabel: @Composable RowScope.() -> Unit = {
    Text("Marquer comme lue")
  }
}
