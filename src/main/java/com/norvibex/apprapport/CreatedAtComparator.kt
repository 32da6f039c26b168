package com.norvibex.apprapport

/** Trie par le champ « createdAt », lu comme texte. */
class CreatedAtComparator : Comparator<Row> { override fun compare(a: Row, b: Row) = compareValues(a.text("createdAt"), b.text("createdAt")) }
