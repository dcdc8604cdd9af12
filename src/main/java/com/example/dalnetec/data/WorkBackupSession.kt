/*
 * Cleans up stored session state after a backup restore by checking it against the work database.
 * reconcileAfterImport first sets up interface preferences, then has the project repository settle
 * the current project, then drops entrance reference entries whose project or topo point no longer
 * exists. It returns one summary of both steps. The existence checks are COUNT queries on the
 * projects and topo_points tables.
 */
package com.example.dalnetec.data

import android.content.Context
import android.database.DatabaseUtils
import androidx.datastore.preferences.core.edit
import com.example.dalnetec.data.db.WorkDb
import kotlinx.coroutines.flow.first

/**
 * Prepares local session state after backup restore without auto-navigating to work screens.
 * Does not perform backup export/import IO.
 */
object WorkBackupSession {
    suspend fun reconcileAfterImport(
        context: Context,
        preferredProjectId: String? = null,
    ): WorkBackupSessionReconciliation {
        val app = context.applicationContext
        AppContainer.initInterfacePreferences(app)

        val baseReconciliation = AppContainer.projectRepository.reconcileCurrentProjectAfterImport(preferredProjectId)

        val skippedEntranceRefs = pruneInvalidEntranceRefs(app)

        return WorkBackupSessionReconciliation(
            activeProjectId = baseReconciliation.activeProjectId,
            previousInvalidProjectId = baseReconciliation.invalidPreviousId,
            projectIdWasReconciled = baseReconciliation.replacedInvalidId,
            entranceRefsPruned = skippedEntranceRefs,
        )
    }

    private suspend fun pruneInvalidEntranceRefs(app: Context): Int {
        val prefs = app.sessionDataStore.data.first()
        // Only String values under prefixed keys are checked. For example, key
        // entrance_ref_point_p1 holding t9 is kept only if project p1 exists and a topo_points row
        // has id t9 with projectId p1.
        val invalidKeys = prefs.asMap().entries.mapNotNull { entry ->
            val key = entry.key
            if (!key.name.startsWith(ENTRANCE_REF_KEY_PREFIX)) return@mapNotNull null
            val value = entry.value as? String ?: return@mapNotNull null
            val projectId = key.name.removePrefix(ENTRANCE_REF_KEY_PREFIX)
            key.takeIf { !projectExists(app, projectId) || !topoPointExists(app, projectId, value) }
        }
        // Returns 0 without writing to the store when no key is invalid.
        if (invalidKeys.isEmpty()) return 0
        app.sessionDataStore.edit { mutable ->
            invalidKeys.forEach { mutable.remove(it) }
        }
        return invalidKeys.size
    }

    private fun projectExists(app: Context, projectId: String): Boolean =
        DatabaseUtils.longForQuery(
            WorkDb.readableDatabase(app),
            "SELECT COUNT(*) FROM projects WHERE id = ?",
            arrayOf(projectId),
        ) > 0L

    private fun topoPointExists(app: Context, projectId: String, pointId: String): Boolean =
        DatabaseUtils.longForQuery(
            WorkDb.readableDatabase(app),
            "SELECT COUNT(*) FROM topo_points WHERE id = ? AND projectId = ?",
            arrayOf(pointId, projectId),
        ) > 0L

    /**
     * Checks the project first, so the point query runs only when the project row exists.
     */
    internal fun topoPointExistsForApply(app: Context, projectId: String, pointId: String): Boolean =
        projectExists(app, projectId) && topoPointExists(app, projectId, pointId)

    private const val ENTRANCE_REF_KEY_PREFIX = "entrance_ref_point_"
}
