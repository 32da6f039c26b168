/*
 * Orders rows by the instant that eventInstant reads from their "start" field.
 */
package com.norvibex.apprapport

import kotlin.comparisons.compareValues

class EventStartComparator : Comparator<Row> {
    override fun compare(left: Row, right: Row): Int = compareValues(eventInstant(left, "start"), eventInstant(right, "start"))
}
