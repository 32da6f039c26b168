/*
 * Sorts row entries, which must be maps, by the value that text reads from their "createdAt" key.
 */
package com.norvibex.apprapport

import kotlin.comparisons.compareValues

internal class VmcRowScreenSortByCreatedAt : Comparator<Any?> { override fun compare(a: Any?, b: Any?) = compareValues((a as Map<String, Any?>).text("createdAt"), (b as Map<String, Any?>).text("createdAt")) }
