package com.norvibex.apprapport

/**
 * The signed-in member: expiresAt is in seconds and set only for interim accounts.
 */
data class TeamSession(val uid: String, val name: String, val role: String, val expiresAt: Long?) {
    val admin get() = role == "admin"
    val manager get() = admin || role == "responsable"
}
