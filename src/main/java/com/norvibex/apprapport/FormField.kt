/*
 * Holds the settings of one form input; the default is empty and every flag is off unless given.
 */
package com.norvibex.apprapport

data class FormField(val key: String, val label: String, val default: String = "", val options: List<Pair<String, String>> = emptyList(), val date: Boolean = false, val multiline: Boolean = false, val required: Boolean = false)
