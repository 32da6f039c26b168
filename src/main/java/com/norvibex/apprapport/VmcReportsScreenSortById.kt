/*
 * Sorts report entries, which must be maps, by the value that number reads from their "id" key.
 */
package com.norvibex.apprapport

import kotlin.comparisons.compareValues

internal class VmcReportsScreenSortById : Comparator<Any?> { override fun compare(a: Any?, b: Any?) = compareValues((a as Map<String, Any?>).number("id"), (b as Map<String, Any?>).number("id")) }
