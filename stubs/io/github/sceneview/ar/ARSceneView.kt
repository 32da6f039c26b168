/*
 * Stand-in for SceneView's AR view (ARCore + Filament, not served by any registry): keeps the
 * session configuration and frame callback the app gives it. With no camera or ARCore session
 * here, no frame ever arrives.
 */
package io.github.sceneview.ar

import android.content.Context
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import io.github.sceneview.SceneView

class PlaneRenderer { var isEnabled = false }

class ARSceneView(context: Context) : SceneView(context) {
    val planeRenderer = PlaneRenderer()
    var sessionConfiguration: ((Session, Config) -> Unit)? = null
        private set
    var onSessionUpdated: ((Session, Frame) -> Unit)? = null
        private set

    fun configureSession(configure: (Session, Config) -> Unit) { sessionConfiguration = configure }
    fun setOnSessionUpdated(callback: (Session, Frame) -> Unit) { onSessionUpdated = callback }
}
