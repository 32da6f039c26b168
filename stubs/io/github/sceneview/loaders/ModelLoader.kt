/*
 * Stand-in for SceneView's model loader: reads a binary glTF (GLB) file, checks its header and
 * JSON chunk, and keeps the parsed glTF description as the model instance.
 */
package io.github.sceneview.loaders

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class ModelInstance(val gltf: JSONObject)

class ModelLoader {
    fun createModelInstance(file: File): ModelInstance {
        val bytes = file.readBytes()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 20 && buffer.getInt(0) == 0x46546C67) { "fichier GLB invalide" }
        require(buffer.getInt(4) == 2 && buffer.getInt(8) == bytes.size) { "en-tête GLB incohérent" }
        val jsonLength = buffer.getInt(12)
        require(buffer.getInt(16) == 0x4E4F534A && 20 + jsonLength <= bytes.size) { "bloc JSON GLB absent" }
        return ModelInstance(JSONObject(String(bytes, 20, jsonLength, Charsets.UTF_8)))
    }
}
