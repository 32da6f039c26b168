/*
 * Reads "options" as a list of its string entries, or empty when it is missing.
 */
/*
 * Checks, imports and applies a chimney-sweeping certificate template stored as Row maps.
 * supports() and readImport() check that a template keeps the expected id, version, module types
 * and choices, and readImport() also compares an import against the current template. The chosen
 * service picks an operation group through group(). Each operation's confirmation is stored in the
 * form values under a key built by key() with a shared prefix. issue() checks those keys,
 * fieldValues() strips them, and project() folds them into the "work" text.
 */
package com.norvibex.apprapport

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONObject

internal fun Map<String, Any?>.options(): List<String> =
    (this["options"] as? List<*>)?.filterIsInstance<String>().orEmpty()

internal object LocalCertificate {
    const val id = "herisson-ramonage-2026"
    const val service = "d3b0da59-98bf-4afb-a60b-d17769b1764d"
    const val started = "demo-operation:started"
    const val counter = "dd357197-5422-4d39-9f89-c95c3a177607"
    const val favorable = "Aucune non-conformité constatée"
    /**
     * All operation keys and the started flag begin with this prefix, so one startsWith test finds
     * or removes them all.
     */
    private const val prefix = "demo-operation:"
    private const val full = "ENTRETIEN ET RAMONAGE : Ramonage, nettoyage complet poêle & vitre, test électronique, reset."
    private const val pellet = "Poêle à granulés (ramonage de la cheminée)"
    private const val wood = "Bois ou charbon (poêle) — ramonage"
    val shortcuts = listOf(
        full to "Entretien + ramonage · Poêle à granulés",
        pellet to "Ramonage seul · Poêle à granulés",
        wood to "Ramonage · Poêle à bois",
    )
    /**
     * The order matters because pellet() treats the first two entries as the pellet groups.
     */
    private val groups = listOf("pelletFull", "pelletSweep", "woodSweep")
    private val basePelletOperations = listOf(
        "sweep" to "Ramonage de la cheminée",
        "heat-exchanger" to "Nettoyage du corps de chauffe",
        "smoke-hatch" to "Nettoyage de la trappe à fumées",
        "dusting" to "Dépoussiérage du poêle",
        "electronics" to "Test des composants électroniques",
        "glass" to "Nettoyage de la vitre",
        "reset" to "Remise à zéro",
    ).map { (id, label) -> mapOf("id" to id, "label" to label, "required" to true) }
    /**
     * These are used only when a template has no quick operations for a group. Both sweep-only
     * groups keep just "sweep", and woodSweep adds an optional firebox step.
     */
    private val defaults = mapOf(
        "pelletFull" to basePelletOperations,
        "pelletSweep" to basePelletOperations.take(1),
        "woodSweep" to basePelletOperations.take(1) + mapOf(
            "id" to "firebox",
            "label" to "Nettoyage du foyer, si réalisé",
            "required" to false,
        ),
    )

    fun supports(template: Row): Boolean {
        if (text(template, "id") != id || number(template, "version") < 15) return false
        val modules = rows(template, "modules")
        val ids = modules.map { text(it, "id") }
        val byId = modules.associateBy { text(it, "id") }
        val residue = ids.indexOf("residue")
        val checks = ids.indexOf("checks")
        // A missing residue module gives -1, so any template without it, or with checks after it,
        // is rejected.
        if (checks < 0 || checks >= residue) return false
        val service = byId[service] ?: return false
        if (text(service, "type") != "choice") return false
        if (shortcuts.any { it.first !in options(service) }) return false
        // A missing counter module yields null, which is not "number", so the template is
        // rejected.
        if (byId[counter]?.let { text(it, "type") } != "number") return false
        if (byId["work"]?.let { text(it, "type") } != "textarea") return false
        return byId["safety"]?.let {
            text(it, "type") == "choice" && favorable in options(it)
        } == true
    }

    fun default(context: Context): Row =
        context.assets.open("demo/ramonage-v15.json").bufferedReader().use { toRow(JSONObject(it.readText())) }

    fun readImport(input: InputStream, original: Row): Row {
        // Imported templates are capped at 128 KiB.
        val text = input.use { stream ->
            val buffer = ByteArrayOutputStream()
            val data = ByteArray(4096)
            // The stream is read in 4 KiB chunks until the buffer passes 128 KiB, so at most one
            // chunk beyond the cap is held. For example, a 200 KiB file stops at 135168 bytes, and
            // the require below then rejects it.
            while (buffer.size() <= 128 * 1024) {
                val read = stream.read(data)
                if (read < 0) break
                buffer.write(data, 0, read)
            }
            buffer.toByteArray()
        }
        require(text.size <= 128 * 1024) { "Fichier de modèle trop volumineux." }
        val imported = toRow(JSONObject(text.decodeToString()))
        val modules = rows(imported, "modules")
        val ids = modules.map { text(it, "id") }
        val originalModules = rows(original, "modules").associateBy { text(it, "id") }
        val importedById = modules.associateBy { text(it, "id") }
        // The import must keep the certificate id and a version of at least 15, have a non-blank
        // name and 1 to 60 modules, and use unique ids of 1 to 80 word characters or hyphens.
        val valid = text(imported, "id") == id &&
            number(imported, "version") >= 15 &&
            text(imported, "name").isNotBlank() &&
            modules.size in 1..60 &&
            ids.size == ids.toSet().size &&
            ids.all { Regex("[\\w-]{1,80}").matches(it) }
        require(valid) { "Sélectionnez un certificat de ramonage valide (60 champs maximum)." }
        // Every module that is required in the current template must survive as required with the
        // same type. The service must still offer every shortcut, safety must still offer the
        // favorable answer, and checks must precede residue.
        if (!originalModules.values.filter { flag(it, "required") }.all { field ->
                val imported = importedById[text(field, "id")]
                imported != null && flag(imported, "required") && text(imported, "type") == text(field, "type")
            } ||
            importedById[service]?.let { service -> shortcuts.all { it.first in options(service) } } != true ||
            importedById["safety"]?.let { favorable in options(it) } != true ||
            ids.indexOf("residue").let { residue -> ids.indexOf("checks") in 0..<residue }.not()
        ) throw IllegalArgumentException("Le modèle doit conserver les champs obligatoires et les choix du certificat.")
        // For each group, operations that are required in the current template must stay required.
        // A group needs 1 to 24 operations including "sweep", unique ids, and non-blank labels of
        // at most 140 characters, and pelletSweep must have exactly one.
        groups.forEach { group ->
            val imported = rows(row(imported, "quickOperations"), group)
            val requiredOriginalIds = rows(row(original, "quickOperations"), group)
                .filter { flag(it, "required") }.map { text(it, "id") }.toSet()
            val operationIds = imported.map { text(it, "id") }
            val valid = requiredOriginalIds.all { required ->
                imported.any { text(it, "id") == required && flag(it, "required") }
            } &&
                imported.size in 1..24 &&
                "sweep" in operationIds &&
                operationIds.size == operationIds.toSet().size &&
                operationIds.all { Regex("[\\w-]{1,80}").matches(it) } &&
                imported.all { text(it, "label").isNotBlank() && text(it, "label").length <= 140 } &&
                (group != "pelletSweep" || imported.size == 1)
            if (!valid) throw IllegalArgumentException("Les opérations de saisie rapide sont invalides.")
        }
        return imported
    }

    /**
     * Two spelling variants of the pellet sweep label also map to pelletSweep, and any other label
     * returns null.
     */
    fun group(choice: String) = when (choice) {
        "Ramonage Cheminé Granules" -> "pelletSweep"
        full -> "pelletFull"
        "Ramonage cheminée Granulés" -> "pelletSweep"
        pellet -> "pelletSweep"
        wood -> "woodSweep"
        else -> null
    }
    /**
     * This is true only for pelletFull and pelletSweep, and a null group gives false.
     */
    fun pellet(choice: String) = group(choice) in groups.take(2)

    fun operations(template: Row, choice: String): List<Row> {
        val key = group(choice) ?: return emptyList()
        // An empty group in the template falls back to the built-in defaults.
        return rows(row(template, "quickOperations"), key).ifEmpty { defaults[key] ?: emptyList() }
    }

    /**
     * For example, the wood choice with operation "sweep" gives "demo-operation:woodSweep:sweep".
     */
    fun key(choice: String, operation: Row) = prefix + group(choice) + ":" + text(operation, "id")

    fun findings(template: Row): List<Row> {
        val modules = rows(template, "modules")
        // This collects the optional checkboxes from the checks module up to, but not including,
        // residue. If there is no checks module, the list is empty.
        return modules.dropWhile { text(it, "id") != "checks" }
            .takeWhile { text(it, "id") != "residue" }
            .filter { text(it, "type") == "checkbox" && !flag(it, "required") }
    }

    /**
     * Each module id is placed on page 0 or 1, and any unlisted id falls to page 2.
     */
    fun step(module: Row) = when (text(module, "id")) {
        service -> 0
        "last-sweep" -> 0
        "88f5d4ec-9ec7-4fe2-8883-9dfe3b121ba2" -> 0
        counter -> 0
        "work" -> 0
        "generator" -> 0
        "checks" -> 1
        "residue" -> 1
        "advice" -> 1
        "inspection" -> 1
        "safety" -> 1
        "photos" -> 1
        "observations" -> 1
        "063f8f40-38fa-410e-9893-1ebe7de4e7e5" -> 1
        "8b11474d-606f-488c-bd32-45b59b7c725f" -> 1
        else -> 2
    }

    fun issue(template: Row, values: Row): String? {
        val choice = text(values, service)
        val operations = operations(template, choice)
        // The form counts as started once the explicit flag is set or any operation key exists, so
        // untouched forms skip the operation checks.
        val started = flag(values, this.started) || values.keys.any { it.startsWith(prefix) }
        // A full service needs every required operation confirmed as "true", and every group needs
        // its sweep confirmed.
        if (started && group(choice) == "pelletFull" &&
            operations.any { flag(it, "required") && text(values, key(choice, it)) != "true" }
        ) {
            return "Confirmez les opérations de l’entretien complet ou choisissez la prestation réellement effectuée."
        }
        if (started && operations.any { text(it, "id") == "sweep" && text(values, key(choice, it)) != "true" }) {
            return "Confirmez le ramonage effectué avant d’attester cette prestation."
        }
        val counter = text(values, counter).trim()
        // The counter accepts digits with an optional comma or dot decimal. "12,5" passes, while
        // "-3" or "1e2" are rejected, and an empty counter is allowed.
        if (pellet(choice) && counter.isNotEmpty() && !Regex("[0-9]+([.,][0-9]+)?").matches(counter)) {
            return "Renseignez des heures compteur positives ou laissez le champ vide."
        }
        // A favorable safety verdict contradicts any ticked finding, so the pair is reported as an
        // issue.
        if (text(values, "safety") == favorable &&
            findings(template).any { text(values, text(it, "id")) == "true" }
        ) {
            return "Des écarts sont cochés. Vérifiez la synthèse de l’installation."
        }
        return null
    }

    fun fieldValues(values: Row) = values.filterKeys { !it.startsWith(prefix) }

    fun project(template: Row, values: Row, preview: Boolean): Row {
        val choice = text(values, service)
        val projected = fieldValues(values).toMutableMap()
        // Once operation keys exist for a non-pellet choice, the pellet hour counter is dropped
        // from the output.
        if (!pellet(choice) && values.keys.any { it.startsWith(prefix) }) projected.remove(counter)
        // Operations with no "true" or "false" answer are left out of the summary.
        val performed = operations(template, choice).mapNotNull { operation ->
            when (text(values, key(choice, operation))) {
                "true" -> "Fait — ${text(operation, "label")}"
                "false" -> "Pas fait — ${text(operation, "label")}"
                else -> null
            }
        }
        if (performed.isNotEmpty()) {
            // For example, work "Suie" with one done and one skipped operation becomes "Suie", a
            // blank line, then "Fait — …" and "Pas fait — …" on separate lines. A blank work value
            // leaves only the operation lines.
            projected["work"] = listOf(text(values, "work"), performed.joinToString("\n"))
                .filter(String::isNotBlank)
                .joinToString("\n\n")
        }
        // In preview, an unresolved issue removes the service choice. If the issue comes from
        // ticked findings, the favorable safety verdict is removed as well.
        if (preview && issue(template, values) != null) {
            projected.remove(service)
            if (text(values, "safety") == favorable &&
                findings(template).any { text(values, text(it, "id")) == "true" }
            ) {
                projected.remove("safety")
            }
        }
        return projected
    }
}
