/* Stand-in for SceneView's AR anchor node: a node fixed to an ARCore anchor, detached on destroy. */
package io.github.sceneview.ar.node

import com.google.ar.core.Anchor
import io.github.sceneview.Engine
import io.github.sceneview.node.Node

class AnchorNode(val engine: Engine, val anchor: Anchor) : Node() {
    override fun destroy() { anchor.detach(); super.destroy() }
}
