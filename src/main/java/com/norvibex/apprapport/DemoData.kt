/*
 * Builds fixed, fictional demonstration records as untyped string-keyed maps: clients, vehicles,
 * equipment, sites, map points, calendar events and, through create(), a grouped set of report
 * templates, field reports, material requests, contacts, hours, leave and notifications. The
 * properties are plain vals computed once when the object is first initialised, whereas events()
 * and create() rebuild their maps on every call, so their dates and times follow the current
 * clock. create() assembles one inspection template from the field helper and reuses that same
 * template map inside the sample draft report.
 */
package com.norvibex.apprapport

import java.time.Instant
import java.time.ZoneId

object DemoData {
    val clients: List<Map<String, Any>> = listOf(
        mapOf(
            "id" to "demo-client",
            "companyName" to "Mme Martin — Démonstration",
            "codeClientEBP" to "DEMO001",
            "address" to "Place du Breuil",
            "postalCode" to "43000",
            "city" to "Le Puy-en-Velay",
            "phone" to "",
            "email" to "client@example.com",
        ),
    )

    val vehicles: List<Map<String, Any>> = listOf(
        mapOf(
            "id" to "demo-truck",
            "name" to "Camion de démonstration",
            "plate" to "DEMO",
            "model" to "Fourgon atelier",
        ),
    )

    val equipment: List<Map<String, Any>> = listOf(
        mapOf(
            "id" to "demo-tool",
            "name" to "Kit de ramonage",
            "quantity" to 1,
            "category" to "outillage",
            "condition" to "good",
            "location" to "Rangement latéral",
            "reference" to "DÉMO",
            "notes" to "Exemple fictif",
            "version" to 1,
        ),
    )

    /**
     * Because this is a val, its date values are read once at object initialisation and stay fixed
     * afterwards, unlike the dates inside create(), which are taken again on each call.
     */
    val sites: List<Map<String, Any>> = listOf(
        mapOf(
            "id" to "demo-site",
            "title" to "Chantier de démonstration",
            "address" to "Le Puy-en-Velay",
            "date" to today(),
            "endDate" to today(),
        ),
    )

    /**
     * The key is the same place string used as the demo site's address, and each value is a nested
     * map holding latitude and longitude as doubles.
     */
    val points: Map<String, Any> = mapOf(
        "Le Puy-en-Velay" to mapOf("latitude" to 45.0430, "longitude" to 3.8850),
    )

    // First event started 15 minutes ago, the next ones follow every two hours.
    fun events(): List<Map<String, Any>> = (0..2).map { index ->
        val start = Instant.now().plusSeconds((if (index == 0) -15 * 60 else index * 2 * 60 * 60).toLong())
        // Worked offsets: index 0 gives -900 seconds, index 1 gives 7200 and index 2 gives 14400;
        // each end is its start plus 3600 seconds, and both are written as ISO offset date-times
        // in the Europe/Paris zone. The summary list is indexed by the same 0..2 range, so both
        // must keep three entries or the lookup throws.
        mapOf(
            "id" to "demo-event-$index",
            "summary" to listOf("Ramonage · Mme Martin", "Installation d’un poêle · M. Laurent", "Entretien VMC · Résidence des Pins")[index],
            "location" to "Le Puy-en-Velay — adresse fictive",
            "start" to mapOf("dateTime" to start.atZone(ZoneId.of("Europe/Paris")).toOffsetDateTime().toString()),
            "end" to mapOf("dateTime" to start.plusSeconds(60 * 60).atZone(ZoneId.of("Europe/Paris")).toOffsetDateTime().toString()),
        )
    }

    /**
     * Produces one template field descriptor; required defaults to false and options to an empty
     * list, and only the choice fields in create() pass options.
     */
    private fun field(
        id: String,
        type: String,
        label: String,
        required: Boolean = false,
        options: List<String> = emptyList(),
    ): Map<String, Any> = mapOf(
        "id" to id,
        "type" to type,
        "label" to label,
        "required" to required,
        "help" to "",
        "options" to options,
    )

    /**
     * Returns a map from collection name to a list of record maps; the lists for leave requests
     * and notifications are empty.
     */
    fun create(): Map<String, List<Map<String, Any>>> {
        // Each pair of id suffix and label becomes a checkbox field, so "sweep" turns into the id
        // "operation-pellet-sweep".
        val pelletFields = listOf(
            "sweep" to "Ramonage de la cheminée",
            "heat-exchanger" to "Nettoyage du corps de chauffe",
            "smoke-hatch" to "Nettoyage de la trappe à fumées",
            "dusting" to "Dépoussiérage du poêle",
            "electronics" to "Test des composants électroniques",
            "glass" to "Nettoyage de la vitre",
            "reset" to "Remise à zéro",
        ).map { (id, label) -> field("operation-pellet-$id", "checkbox", label) }

        val woodFields = listOf(
            field("operation-wood-sweep", "checkbox", "Ramonage de la cheminée"),
            field("operation-wood-firebox", "checkbox", "Nettoyage du foyer, si réalisé"),
        )

        // Same pattern with a "defect-" prefix, e.g. "bistre" becomes "defect-bistre"; all
        // thirteen are unrequired checkboxes.
        val defectFields = listOf(
            "connection" to "Défaut de raccordement",
            "ventilation" to "Amenée d’air ou ventilation problématique",
            "obstruction" to "Obstruction du conduit",
            "damage" to "Dégradation visible du conduit",
            "deposits" to "Encrassement important",
            "bistre" to "Suspicion de bistre",
            "fire" to "Traces d’un feu de cheminée antérieur",
            "backdraft" to "Traces de refoulement",
            "heat" to "Traces de surchauffe",
            "clearance" to "Distance de sécurité suspecte",
            "leak" to "Défaut d’étanchéité apparent",
            "outlet" to "Dégradation visible du débouché ou de la souche",
            "other" to "Autre écart constaté",
        ).map { (id, label) -> field("defect-$id", "checkbox", label) }

        // The modules list is built by concatenation, so its order is the form order: service
        // kind, appliance, pellet operations, meter hours, wood operations, installation status,
        // defects, then observations, photo and signature. Only service-kind is marked required.
        val template: Map<String, Any> = mapOf(
            "id" to "demo-template",
            "name" to "Entretien et ramonage — Bois et granulés",
            "description" to "Fiche de démonstration · données fictives",
            "status" to "published",
            "version" to 2,
            "modules" to listOf(
                    field(serviceKindId, "choice", "Type d’intervention", true, listOf(pelletService, woodService)),
                    field("generator", "text", "Appareil · modèle et marque"),
                )
                + pelletFields
                + listOf(field("meter-hours", "number", "Heures compteur du poêle (h)"))
                + woodFields
                + listOf(field("installation-status", "choice", "Installation contrôlée", false, listOf("En norme", "Hors norme")))
                + defectFields
                + listOf(
                    field("observations", "textarea", "Observations et points non vérifiés"),
                    field("photo", "photo", "Photos de l’intervention"),
                    field("signature", "signature", "Signature du client"),
                ),
        )

        // The draft report holds the same template map instance rather than a copy, with empty
        // values and media. In workHours the total minutes equal work plus travel, 480 + 180 =
        // 660, and in demoAssignedHours 240 + 0 = 240; the detail minutes are strings while the
        // top-level minutes are integers.
        return mapOf(
            "reportTemplates" to listOf(template),
            "fieldReports" to listOf(
                mapOf(
                    "id" to "demo-report",
                    "ownerId" to "demo-technicien",
                    "ownerName" to "Thomas Durand",
                    "clientName" to "Mme Martin — Démonstration",
                    "clientAddress" to "Le Puy-en-Velay",
                    "date" to today(),
                    "template" to template,
                    "version" to 1,
                    "status" to "draft",
                    "values" to emptyMap<String, Any>(),
                    "media" to emptyMap<String, Any>(),
                ),
            ),
            "materialRequests" to listOf(
                mapOf(
                    "id" to "demo-request",
                    "item" to "Brosses de ramonage",
                    "quantity" to 2,
                    "category" to "Consommables",
                    "priority" to "normale",
                    "status" to "commandee",
                    "comment" to "Renouvellement du kit du camion",
                ),
            ),
            "externalContacts" to listOf(
                mapOf(
                    "id" to "demo-contact",
                    "name" to "Atelier de démonstration",
                    "company" to "Exemple fictif",
                    "specialty" to "Fumisterie",
                    "phone" to "",
                ),
            ),
            "workHours" to listOf(
                mapOf(
                    "id" to "demo-hours",
                    "date" to today(),
                    "category" to "Travail",
                    "minutes" to 660,
                    "details" to mapOf(
                        "workMinutes" to "480",
                        "travelMinutes" to "180",
                        "workSite" to "Laiterie des Sapins",
                        "mealPaidBy" to "employee",
                    ),
                ),
            ),
            "demoAssignedHours" to listOf(
                mapOf(
                    "id" to "demo-assigned-hours",
                    "date" to today(),
                    "category" to "Travail",
                    "minutes" to 240,
                    "details" to mapOf(
                        "workMinutes" to "240",
                        "travelMinutes" to "0",
                        "workSite" to "Atelier de démo",
                    ),
                ),
            ),
            "leaveRequests" to emptyList<Map<String, Any>>(),
            "notifications" to emptyList<Map<String, Any>>(),
        )
    }
}
