/*
 * Stores maps by name, plus a belongsTo check against a uid.
 */
package com.norvibex.apprapport

interface HoursVault {
    fun read(name: String): Map<String, Any?>?
    fun write(name: String, value: Map<String, Any?>)
    fun remove(name: String)
    fun belongsTo(uid: String): Boolean
}
