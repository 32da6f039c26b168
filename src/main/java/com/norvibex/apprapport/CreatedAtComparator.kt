package com.norvibex.apprapport

/** Trie par le champ « createdAt », lu comme texte. */
class CreatedAtComparator<T> : Comparator<Map<String, Any>> { override fun compare(a: Map<String, Any>, b: Map<String, Any>) = compareValues(a.text("createdAt"), b.text("createdAt")) }
