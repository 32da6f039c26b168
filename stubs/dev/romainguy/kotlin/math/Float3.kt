/* Stand-in for kotlin-math's Float3 (not served by any registry): a 3-component vector. */
package dev.romainguy.kotlin.math

data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
