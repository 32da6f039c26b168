/*
 * Checks a report's answers and attachments against its module list, throwing
 * IllegalArgumentException with a French message on the first broken rule. validateAnswers first
 * rejects unknown keys, then checks the intervention type and the installation status against the
 * defect checkboxes, and finally checks each module in turn. The predicates above recognise the
 * two special choice modules only when their id, type and exact option set all match. The
 * intervention choice then decides, through serviceModuleApplies, which modules may be answered.
 */
package com.norvibex.apprapport

import org.json.JSONArray

const val serviceKindId = "service-kind"
const val pelletService = "Entretien + ramonage · Poêle à granulés"
const val woodService = "Ramonage · Poêle à bois"

/**
 * The options must be exactly these two labels, in any order; a third option or a duplicate means
 * the module is not treated as the service choice.
 */
fun isServiceKind(module: Map<String, Any?>) =
    module.text("id") == serviceKindId && module.text("type") == "choice" &&
        module["options"] as? List<*> != null && (module["options"] as List<*>)
        .size == 2 && (module["options"] as List<*>).toSet() ==
        setOf(pelletService, woodService)

// Pellet-only and wood-only modules apply only to the matching intervention type.
fun serviceModuleApplies(id: String, choice: String) = when {
    // The meter-hours module counts as pellet-only.
    id == "meter-hours" || id.startsWith("operation-pellet-") ->
        choice == pelletService
    id.startsWith("operation-wood-") -> choice == woodService
    else -> true
}

fun isInstallationStatus(module: Map<String, Any?>) =
    module.text("id") == "installation-status" && module.text("type") == "choice" &&
        module["options"] as? List<*> != null && (module["options"] as List<*>)
        .size == 2 && (module["options"] as List<*>).toSet() ==
        setOf("En norme", "Hors norme")

fun isInstallationFinding(module: Map<String, Any?>) =
    module.text("id").startsWith("defect-") && module.text("type") == "checkbox" &&
        !module.flag("required")

internal fun validateAnswers(
    modules: List<Map<String, Any?>>,
    values: Map<String, Any?>,
    media: Map<String, Any?>,
    complete: Boolean = true,
    allowEmptyPricing: Boolean = false
) {
    // Every answer and media key must name a module id, so answers left from a removed module make
    // the whole report fail.
    val ids = modules.map { it.text("id") }.toSet()
    require((values.keys + media.keys).all { it in ids }) {
        "Un champ du rapport n’existe plus dans le modèle."
    }
    val hasServiceKind = modules.any(::isServiceKind)
    val service = values.text(serviceKindId).trim()
    // Drafts (complete = false) may leave the intervention type unset.
    require(
        !complete || !hasServiceKind ||
            service == pelletService || service == woodService
    ) { "Choisissez le type d’intervention." }
    val hasInstallationStatus = modules.any(::isInstallationStatus)
    // If a defect checkbox is "true" and the status is "En norme", the report fails. If the status
    // is "Hors norme" while defect modules exist but none is checked, it also fails. With no
    // defect modules, "Hors norme" alone passes.
    if (complete && hasInstallationStatus) {
        val findings = modules.filter(::isInstallationFinding)
        val hasFindings = findings.any { values.text(it.text("id")).trim() == "true" }
        val selectedStatus = values.text("installation-status").trim()
        require(!hasFindings || selectedStatus == "Hors norme") {
            "Choisissez « Hors norme » ou corrigez les écarts cochés."
        }
        require(
            selectedStatus != "Hors norme" || findings.isEmpty() || hasFindings
        ) { "Choisissez au moins un point hors norme constaté." }
    }
    modules.forEach { m ->
        val id = m.text("id")
        val type = m.text("type")
        val value = values.text(id).trim()
        val mediaValues = media[id] as? List<*> ?: emptyList<Any>()
        val applies = !hasServiceKind || serviceModuleApplies(id, service)
        // In a finished report, modules for the other intervention type must be empty. In a draft
        // their leftover answers are tolerated and skipped.
        if (!applies) {
            require(
                !complete || (value.isEmpty() && mediaValues.isEmpty())
            ) {
                "Réponse hors intervention : ${m.text("label")}."
            }
            return@forEach
        }
        // Photo and signature modules take only attachments and never a text value; headings take
        // neither.
        val accepted = type in listOf("photo", "signature")
        val label = m.text("label", id)
        require(mediaValues.isEmpty() || accepted) {
            "Pièce jointe interdite : $label"
        }
        require(value.isEmpty() || (!accepted && type != "heading")) {
            "Réponse incorrecte : $label"
        }
        val maxMedia = if (type == "signature") {
            1
        } else {
            10
        }
        require(mediaValues.size <= maxMedia) { "Trop de pièces jointes : $label" }
        // Required media modules are judged by their attachments and other modules by their text,
        // and allowEmptyPricing waives required pricing.
        val requiredEmpty = complete && m.flag("required") &&
            type != "heading" &&
            !(allowEmptyPricing && type == "pricing") &&
            if (accepted) mediaValues.isEmpty() else value.isEmpty()
        require(!requiredEmpty) { "Complétez : $label" }
        // An empty optional answer needs no further checks.
        if (value.isEmpty()) return@forEach
        // Pricing is checked by validPrices first and then still falls to the length limit in the
        // else branch below.
        if (type == "pricing") require(
            validPrices(value, complete, m.flag("required") && !allowEmptyPricing)
        ) { "Vérifiez les tarifs : $label" }
        // Numbers accept a decimal comma, so "3,5" becomes 3.5. NaN and infinity are rejected.
        // When a status module exists, meter-hours must also be plain digits, so "1e3" parses but
        // fails.
        val valid = when (type) {
            "choice" -> (m["options"] as? List<*>)?.contains(value) == true
            "number" -> value.replace(',', '.').toDoubleOrNull()
                ?.isFinite() == true &&
                (!hasInstallationStatus || m.text("id") != "meter-hours" ||
                    value.matches(Regex("[0-9]+([.,][0-9]+)?")))

            "date" -> validDay(value)
            "table" -> runCatching {
                // Any parse or cast error inside runCatching makes the answer invalid rather than
                // throwing. Each row must have exactly one string cell per option.
                val rows = JSONArray(value)
                val width = (m["options"] as? List<*>)?.size ?: 0
                value.length <= 15_000 && rows.length() <= 100 &&
                    (0 until rows.length()).all { i ->
                        rows.getJSONArray(i).run {
                            length() == width && (0 until length()).all { j ->
                                get(j) is String && getString(j).length <= 500
                            }
                        }
                    } && (!complete || !m.flag("required") ||
                    (0 until rows.length()).any { i ->
                        rows.getJSONArray(i).run {
                            (0 until length()).any {
                            getString(it).isNotBlank()
                            }
                        } })
            }.getOrDefault(false)
            "materials" -> runCatching {
                // Each material needs a trimmed name of 1 to 200 characters and a numeric quantity
                // above 0 and at most 10,000.
                val rows = JSONArray(value)
                rows.length() <= 50 &&
                    (!complete || !m.flag("required") || rows.length() > 0) &&
                    (0 until rows.length()).all {
                    rows.getJSONObject(it).run {
                        val quantity = get("quantity") as? Number
                        getString("name").trim().length in 1..200 &&
                            quantity != null && quantity.toDouble() > 0 &&
                            quantity.toDouble() <= 10_000.0
                    }
                }
            }.getOrDefault(false)
            "checkbox" -> value in listOf("true", "false")
            else -> value.length <= 15_000
        }
        require(valid) { "Réponse invalide : $label" }
    }
}
