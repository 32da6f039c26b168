/*
 * Sorts report entries, which must be maps, by the value that text reads from their "title" key.
 */
package com.norvibex.apprapport

import kotlin.comparisons.compareValues

internal class VmcReportsScreenSortByTitle : Comparator<Any?> { override fun compare(a: Any?, b: Any?) = compareValues((a as Map<String, Any?>).text("title"), (b as Map<String, Any?>).text("title")) }
