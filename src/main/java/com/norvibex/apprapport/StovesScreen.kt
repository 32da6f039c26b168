/*
 * Lists stove models from a per-user library and lets the user download a model for offline use,
 * remove a local copy, or open it in a viewer. StovesScreen refreshes the catalogue once when
 * online and not in demo mode, then draws one card per model. Picking a downloaded model sets
 * `selected` and `augmented`, and the whole screen is replaced by StovePreview until its close
 * callback clears the selection. StovePreview shows either a plain 3D SceneView or an ARSceneView
 * that first needs camera permission and an installed ARCore, then anchors the model on a tapped
 * floor plane. Both views share a rotation slider that drives the most recently loaded model node.
 */
package com.norvibex.apprapport

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalContext
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.ar.ARSceneView
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.node.ModelNode
import java.io.File

/** Shown above the catalogue: the 3D and AR views are a visual aid, not an installation study. */
val stoveSafetyNotice = "Aperçu indicatif : l’implantation réelle suit la notice du fabricant, les distances de sécurité et les règles d’installation en vigueur."

@Composable
fun StovesScreen(store: TerrainStore) {
    val ctx = LocalContext.current
    // Keyed on the session uid, so a different user gets a fresh library; the `!!` requires a
    // session and throws when it is null.
    val library = remember(store.session!!.uid) { StoveLibrary(ctx, store.session!!.uid) }
    var selected by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var augmented by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // The Unit key runs this once each time the screen enters composition. A failed refresh keeps
    // the models already known and only sets the message.
    LaunchedEffect(Unit) {
        if (store.demo || !store.online) return@LaunchedEffect
        try {
            library.refresh(store)
        } catch (e: Exception) {
            error = "Catalogue non actualisé. Les modèles téléchargés restent disponibles. ${e.localizedMessage}"
        }
    }

    // The preview opens only when a local file exists for the chosen model; otherwise the list is
    // drawn while `selected` stays set.
    selected?.let { stove ->
        val file = library.file(stove)
        if (file != null) {
            StovePreview(file, augmented) { selected = null }
            return
        }
    }

    PageColumn {
        TerrainCard { Text(stoveSafetyNotice) }
        if (error.isNotBlank()) Text(error)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        library.models.forEach { stove ->
            TerrainCard {
                Text(stove.text("name"), style = MaterialTheme.typography.titleLarge)
                Text("${stove.text("brand")} · ${stove.text("reference")}")
                Text(stove.text("description"))
                Text("L ${stove.text("width")} × H ${stove.text("height")} × P ${stove.text("depth")} cm")
                // A removed copy drops its entry from downloads, even while another model shares the file.
                val downloaded = library.file(stove) != null && (stove.text("id") == "demo-stove" || library.downloads.any { it.text("id") == stove.text("id") })
                // A model that has a file but no matching entry in downloads counts as not
                // downloaded, so it shows the download button instead of the viewer actions.
                if (downloaded) {
                    ActionGroup {
                        Action("Voir en 3D") {
                            selected = stove
                            augmented = false
                        }
                        // Augmented placement stays disabled until the model carries the
                        // scaleConfirmed flag, because the AR view places it at real size.
                        OutlinedButton(
                            onClick = {
                                selected = stove
                                augmented = true
                            },
                            enabled = stove.flag("scaleConfirmed")
                        ) { Text("Placer en réalité augmentée") }
                    }
                } else {
                    // Enabled only when idle, online and the model lists a glb file. `busy` is one
                    // flag for the whole screen, so a running download disables every card's
                    // download button.
                    Action(
                        if (busy) "Téléchargement…" else "Télécharger pour le hors ligne",
                        !busy && store.online && stove.row("files").row("glb").isNotEmpty()
                    ) {
                        // The finally block resets `busy` even when the download throws. The
                        // success text reuses the `error` field, which is the only message slot on
                        // this screen.
                        store.launch {
                            busy = true
                            try {
                                library.download(stove)
                                error = "Modèle disponible hors ligne."
                            } finally {
                                busy = false
                            }
                        }
                    }
                }
                // The demo stove has no remove button, so its copy always stays available.
                if (stove.text("id") != "demo-stove" && downloaded) {
                    TextButton(onClick = { library.remove(stove) }) { Text("Supprimer la copie locale") }
                }
                if (!stove.flag("scaleConfirmed")) {
                    Text("Le modèle doit être validé à taille réelle par un admin avant le placement.")
                }
            }
        }
    }
}

@Composable
fun StovePreview(file: File, augmented: Boolean, close: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Permission is read once at first composition; afterwards only the launcher result below
    // changes it.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Starts true for the plain 3D view so it shows at once; in AR mode it stays false until
    // ARCore reports INSTALLED.
    var supported by remember { mutableStateOf(!augmented) }
    var message by remember {
        mutableStateOf(
            if (augmented) {
                "Déplacez doucement la tablette pour repérer le sol, puis touchez l’emplacement du poêle."
            } else "Aperçu du modèle téléchargé"
        )
    }
    // Held so the DisposableEffect at the end can destroy whichever view the factory built.
    var sceneView: SceneView? by remember { mutableStateOf(null) }
    var modelNode: ModelNode? by remember { mutableStateOf(null) }
    var rotation by remember { mutableFloatStateOf(0f) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasCamera = it
    }
    // Keyed on hasCamera as well, so a granted permission restarts the effect and goes on to the
    // ARCore check. A denial leaves hasCamera false and nothing relaunches the request. A context
    // that is not an Activity fails the cast and ends in the catch message.
    LaunchedEffect(augmented, hasCamera) {
        if (augmented) {
            if (!hasCamera) permissionLauncher.launch(Manifest.permission.CAMERA) else {
                try {
                    val status = ArCoreApk.getInstance().requestInstall(ctx as Activity, true)
                    supported = status == ArCoreApk.InstallStatus.INSTALLED
                    if (!supported) {
                        message = "Installez les services Google Play pour la RA, puis rouvrez le placement."
                    }
                } catch (e: Exception) {
                    message = "Le placement AR n’est pas disponible sur cette tablette. L’aperçu 3D reste accessible."
                }
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = close) { Text("Fermer") }
        Text(message)
        // AR mode shows no view until both ARCore support and camera permission are confirmed.
        if (!augmented || (supported && hasCamera)) {
            AndroidView(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                factory = { viewContext ->
                    if (augmented) {
                        // Only horizontal planes are searched and instant placement is off, so a
                        // placement needs a plane that has actually been detected.
                        val arView = ARSceneView(viewContext).apply {
                            lifecycle = lifecycleOwner.lifecycle
                            planeRenderer.isEnabled = true
                            configureSession { _, config ->
                                config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                                config.instantPlacementMode = Config.InstantPlacementMode.DISABLED
                                config.lightEstimationMode = Config.LightEstimationMode.ENVIRONMENTAL_HDR
                            }
                        }
                        // Tap position recorded on touch, consumed on the next AR frame
                        var pendingTap: Pair<Float, Float>? = null
                        // Lives in the factory closure, so each AR view tracks at most one placed
                        // stove.
                        var anchorNode: AnchorNode? = null
                        // Returning true consumes every touch event. Only ACTION_UP records a tap,
                        // and performClick keeps click handling in line with the consumed touches.
                        arView.setOnTouchListener { _, event ->
                            if (event.action == MotionEvent.ACTION_UP) {
                                pendingTap = event.x to event.y
                                arView.performClick()
                            }
                            true
                        }
                        // Runs on each session frame and consumes at most one tap. The tap is
                        // cleared even when nothing is hit, so a miss needs a new tap.
                        arView.setOnSessionUpdated { _, frame ->
                            val tap = pendingTap ?: return@setOnSessionUpdated
                            pendingTap = null
                            frame.hitTest(tap.first, tap.second)
                                .firstOrNull { hit ->
                                    val plane = hit.trackable as? Plane
                                    // Accepts only a tracked, upward-facing plane whose polygon
                                    // contains the hit, so taps on walls, ceilings or just past a
                                    // detected floor's edge are ignored.
                                    plane?.type == Plane.Type.HORIZONTAL_UPWARD_FACING &&
                                        plane.isPoseInPolygon(hit.hitPose) &&
                                        plane.trackingState == TrackingState.TRACKING
                                }?.let { hit ->
                                    try {
                                        // Removing the previous anchor before adding the new one
                                        // is what makes a second tap move the stove rather than
                                        // add a copy.
                                        anchorNode?.let {
                                            arView.removeChildNode(it)
                                            it.destroy()
                                        }
                                        // The model is loaded from the file again on every
                                        // placement; a load failure leaves the old anchor already
                                        // removed and shows the error message.
                                        val node = ModelNode(
                                            modelInstance = arView.modelLoader.createModelInstance(file)
                                        )
                                        // Disables gesture editing, so orientation changes come
                                        // only from the slider.
                                        node.isEditable = false
                                        // Setting this state makes the orientation slider appear.
                                        modelNode = node
                                        val anchor = hit.createAnchor()
                                        anchorNode = AnchorNode(arView.engine, anchor).apply { addChildNode(node) }
                                            .also { arView.addChildNode(it) }
                                        message = "Poêle placé à taille réelle. Touchez le sol pour le déplacer."
                                    } catch (e: Exception) {
                                        message = "Le modèle 3D n’a pas pu être chargé : ${e.localizedMessage}"
                                    }
                                }
                        }
                        sceneView = arView
                        arView
                    } else {
                        // The plain viewer loads the model at once. The camera is placed 0.7 up
                        // and 2.5 back along z to frame it.
                        SceneView(viewContext).apply {
                            lifecycle = lifecycleOwner.lifecycle
                            try {
                                val node = ModelNode(
                                    modelInstance = modelLoader.createModelInstance(file)
                                )
                                addChildNode(node)
                                modelNode = node
                                cameraNode.position = Float3(0f, 0.7f, 2.5f)
                            } catch (e: Exception) {
                                message = "Modèle illisible : ${e.localizedMessage}"
                            }
                        }.also { sceneView = it }
                    }
                }
            )
        }
        // modelNode is state, so the slider appears as soon as either view has loaded a node.
        if (modelNode != null) {
            Text("Orientation du poêle")
            // Turns the node about the vertical axis only, using the slider's 0 to 360 range.
            Slider(
                value = rotation,
                onValueChange = {
                    rotation = it
                    modelNode?.rotation = Float3(0f, it, 0f)
                },
                valueRange = 0f..360f
            )
        }
    }
    // The Unit key means disposal runs once, when the preview leaves composition, releasing the
    // last view the factory built.
    DisposableEffect(Unit) { onDispose { sceneView?.destroy() } }
}
