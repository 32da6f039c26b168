/*
 * Stand-in for SceneView's 3D view (a Filament renderer, not served by any registry): a plain view
 * that takes the model file the app gives it, checks it is a binary glTF (GLB) and keeps its
 * nodes. It renders nothing but a neutral backdrop.
 */
package io.github.sceneview

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.lifecycle.Lifecycle
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.CameraNode
import io.github.sceneview.node.Node

/** The renderer's engine handle; nodes are created against it. */
class Engine

open class SceneView(context: Context) : View(context) {
    var lifecycle: Lifecycle? = null
    val engine = Engine()
    val modelLoader = ModelLoader()
    val cameraNode = CameraNode()
    val childNodes = mutableListOf<Node>()

    init { setBackgroundColor(Color.rgb(236, 232, 224)) }

    fun addChildNode(node: Node) { childNodes += node }
    fun removeChildNode(node: Node) { childNodes -= node }
    open fun destroy() { childNodes.toList().forEach { it.destroy() }; childNodes.clear() }
}
