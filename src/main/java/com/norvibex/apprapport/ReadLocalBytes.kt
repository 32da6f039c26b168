/*
 * Reads a local file's entire contents into memory as bytes.
 */
package com.norvibex.apprapport

import java.io.File

fun readLocalBytes(local: File) =
    local.readBytes()
