package com.example.dalnetec.data

import org.json.JSONArray

private const val PROJECT_REPO_LOG = "SqliteProjectRepo"

/**
 * Relit un tableau JSON de projets. Tolérant à des champs ajoutés :
 * `id`, `name` et `createdAtEpochMillis` sont requis, le reste ignoré.
 */
internal fun projectsFromJson(json: String): List<Project> {
    // Throws JSONException if the text is not a JSON array.
    val array = JSONArray(json)
    val list = buildList {
        for (i in 0 until array.length()) {
            // A non-object entry or missing required field throws, failing the whole list.
            val o = array.getJSONObject(i)
            add(
                Project(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    createdAtEpochMillis = o.getLong("createdAtEpochMillis"),
                ),
            )
        }
    }
    return list
}
