/* Stand-in for SceneView's scene nodes: a tree of nodes with a position and rotation. */
package io.github.sceneview.node

import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.loaders.ModelInstance

open class Node {
    var position = Float3()
    var rotation = Float3()
    var isEditable = true
    val childNodes = mutableListOf<Node>()
    fun addChildNode(node: Node) { childNodes += node }
    open fun destroy() { childNodes.clear() }
}

class CameraNode : Node()

class ModelNode(val modelInstance: ModelInstance) : Node()
