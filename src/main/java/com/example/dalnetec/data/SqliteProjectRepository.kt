/*
 * Keeps the project list in the SQLite projects table and the current project id in the session
 * DataStore, and publishes both as state flows. At construction, a job on the repository's IO
 * scope waits for DataStore's first read. When the table is empty, it imports a legacy JSON list
 * or seeds a demo project, then loads the list and, unless disabled, repairs a current id that has
 * no row. Non-suspending mutators launch on that scope and return at once, while the suspending
 * ones finish before returning. Table changes made here are followed by refreshFromDb, and
 * cancelBackgroundWork must run before the database is closed.
 */
package com.example.dalnetec.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.dalnetec.data.db.WorkDb
import com.example.dalnetec.data.db.WorkPaths
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray

private const val PROJECT_REPO_LOG = "SqliteProjectRepo"

/**
 * Reads back a JSON array of projects. Extra fields are tolerated:
 * `id`, `name` and `createdAtEpochMillis` are required, the rest is ignored.
 */
internal fun projectsFromJson(json: String): List<Project> {
    // A malformed document, a non-object element or a missing required field throws JSONException;
    // migrateFromJsonIfNeeded catches it. The output keeps the array's order.
    val array = JSONArray(json)
    return buildList {
        for (i in 0 until array.length()) {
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
}

class SqliteProjectRepository(
    context: Context,
    /**
     * When false, no [ensureCurrentProjectIdIfNeeded] / [reconcileCurrentProject] at start-up.
     */
    private val reconcileSessionOnBootstrap: Boolean = true,
) : ProjectRepository {

    /**
     * Holds the application context rather than the caller's, so the database and DataStore
     * lookups do not keep a shorter-lived context alive.
     */
    internal val app = context.applicationContext
    internal val dataStore: DataStore<Preferences> = app.sessionDataStore

    /**
     * Under a SupervisorJob, one failing launch does not cancel its siblings. Cancelling this job
     * is how cancelBackgroundWork stops them all.
     */
    private val supervisor: CompletableJob = SupervisorJob()

    /**
     * The handler only logs; a launched job that throws just ends, and the repository stays
     * usable.
     */
    private val scope = CoroutineScope(
        supervisor + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            Log.e("SqliteProjectRepository", "Erreur inattendue dans le scope IO du repository", throwable)
        },
    )

    /**
     * Empty until the start-up job's refreshFromDb runs.
     */
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    /** Completed by the first read of [currentProjectId], which the start-up writes wait for. */
    private val firstSessionRead = CompletableDeferred<Unit>()

    /**
     * Starts as null until DataStore's first read arrives, so an early null does not mean there is
     * no current project. DataStore's data flow misses a write that lands while its first read
     * runs, so this repository's writes at start (seeding, reconciliation after an import) wait
     * for that read.
     */
    override val currentProjectId: StateFlow<String?> =
        dataStore.data
            .onEach { firstSessionRead.complete(Unit) }
            .map { prefs -> prefs[currentProjectIdKey] }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Order matters: migration and seeding both act only on an empty table, so the JSON import
     * must come first, or the demo row would block it. The current id is repaired only after the
     * table holds its final start-up rows.
     */
    init {
        scope.launch {
            firstSessionRead.await()
            migrateFromJsonIfNeeded()
            seedIfEmpty()
            refreshFromDb()
            if (!reconcileSessionOnBootstrap) return@launch
            ensureCurrentProjectIdIfNeeded()
            reconcileCurrentProject()
        }
    }

    /**
     * Cancels every job in the scope and waits for the running ones to end, so none still runs on
     * the database that the caller is about to close. Launches made afterwards do not run.
     */
    internal fun cancelBackgroundWork() {
        // Blocks the calling thread until every running job has ended. A cancelled supervisor
        // cannot be restarted, so this repository does no more background work afterwards.
        runBlocking { supervisor.cancelAndJoin() }
    }

    internal fun writableDb(): SQLiteDatabase = WorkDb.writableDatabase(app)

    private fun readableDb(): SQLiteDatabase = WorkDb.readableDatabase(app)

    /**
     * Runs synchronously on the caller's thread and replaces the published list with the
     * newest-first result. An empty table publishes an empty list.
     */
    internal fun refreshFromDb() {
        val list = mutableListOf<Project>()
        readableDb().rawQuery(
            "SELECT id, name, createdAtEpochMillis FROM projects ORDER BY createdAtEpochMillis DESC",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    Project(
                        id = c.getString(0),
                        name = c.getString(1),
                        createdAtEpochMillis = c.getLong(2),
                    ),
                )
            }
        }
        _projects.value = list
    }

    private suspend fun count(): Long = withContext(Dispatchers.IO) {
        DatabaseUtils.queryNumEntries(readableDb(), "projects")
    }

    internal suspend fun countById(id: String): Long =
        withContext(Dispatchers.IO) {
            // Counts the rows with this id; callers only test zero against non-zero.
            DatabaseUtils.longForQuery(readableDb(), "SELECT COUNT(*) FROM projects WHERE id = ?", arrayOf(id))
        }

    /**
     * The oldest project is the fallback current project throughout this class. This returns null
     * when the table is empty.
     */
    private suspend fun firstIdOldest(): String? =
        withContext(Dispatchers.IO) {
            readableDb()
                .rawQuery(
                    "SELECT id FROM projects ORDER BY createdAtEpochMillis ASC LIMIT 1",
                    null,
                )
                .use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                }
        }

    private suspend fun migrateFromJsonIfNeeded() {
        // Runs only on an empty table, so existing rows are never merged with a JSON list.
        if (count() != 0L) return
        val candidates = mutableListOf<File>()
        candidates += WorkPaths.projectsJsonFile(app)
        candidates += File(WorkPaths.legacyPublicWorkDirectory(), "projects.json")
        candidates += WorkPaths.legacyProjectsJsonFile(app)
        // Candidates are tried in the listed order, and only the first existing file is read.
        val jsonFile =
            candidates.firstOrNull { it.exists() }
                ?: return
        try {
            val loaded = projectsFromJson(jsonFile.readText())
            val db = writableDb()
            // With CONFLICT_ABORT, a duplicate id makes insertWithOnConflict throw. The
            // transaction is then not marked successful, endTransaction rolls back every row, and
            // the catch below leaves the table empty.
            db.beginTransaction()
            try {
                for (p in loaded) {
                    val cv = ContentValues().apply {
                        put("id", p.id)
                        put("name", p.name)
                        put("createdAtEpochMillis", p.createdAtEpochMillis)
                    }
                    db.insertWithOnConflict("projects", null, cv, SQLiteDatabase.CONFLICT_ABORT)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            val parent = jsonFile.parentFile ?: return
            val bak = File(parent, "projects.json.migrated")
            // The renamed file no longer matches projects.json, so no candidate picks it up again.
            jsonFile.renameTo(bak)
        } catch (_: Exception) {
            // Unreadable JSON: the table is left empty, and seedIfEmpty will create a demo entry.
        }
    }

    /**
     * Fills in the current id when the table has rows but the stored id is null or names a missing
     * row. Example: rows "a" (oldest) and "b", stored id "x" with no row, so "a" becomes current.
     */
    private suspend fun ensureCurrentProjectIdIfNeeded() {
        if (count() == 0L) return
        val cur = dataStore.data.first()[currentProjectIdKey]
        if (cur != null && countById(cur) > 0L) return
        val first = firstIdOldest() ?: return
        dataStore.edit { it[currentProjectIdKey] = first }
    }

    private suspend fun seedIfEmpty() {
        // Reached after migration, so the demo row is created only when no JSON list was imported.
        if (count() != 0L) return
        val p = Project(
            id = UUID.randomUUID().toString(),
            name = "Démo — réseau (spéléo)",
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        writableDb().insert(
            "projects",
            null,
            ContentValues().apply {
                put("id", p.id)
                put("name", p.name)
                put("createdAtEpochMillis", p.createdAtEpochMillis)
            },
        )
        // Makes the demo project current at once, so a fresh install starts with a selection.
        dataStore.edit { prefs -> prefs[currentProjectIdKey] = p.id }
    }

    private suspend fun reconcileCurrentProject() {
        // A null stored id is left unset. Only an id whose row is gone is replaced by the oldest
        // project, or cleared when the table is empty.
        val cur = dataStore.data.first()[currentProjectIdKey] ?: return
        if (countById(cur) > 0L) return
        val first = firstIdOldest()
        dataStore.edit { prefs ->
            if (first != null) {
                prefs[currentProjectIdKey] = first
            } else {
                prefs.remove(currentProjectIdKey)
            }
        }
    }

    override fun add(name: String) {
        // A blank name is ignored silently; no error reaches the caller.
        val n = name.trim()
        if (n.isEmpty()) return
        scope.launch {
            addProject(n, this@SqliteProjectRepository)
        }
    }

    /**
     * Returns before the delete runs. If the deleted id was current, the oldest remaining project
     * takes its place, or the key is cleared when none is left.
     */
    override fun remove(id: String) {
        scope.launch {
            writableDb().delete("projects", "id = ?", arrayOf(id))
            val prefs = dataStore.data.first()
            val current = prefs[currentProjectIdKey]
            if (current == id) {
                val replacement = firstIdOldest()
                dataStore.edit { p ->
                    if (replacement != null) {
                        p[currentProjectIdKey] = replacement
                    } else {
                        p.remove(currentProjectIdKey)
                    }
                }
            }
            refreshFromDb()
        }
    }

    override fun selectProject(id: String) {
        scope.launch {
            // An id without a row is ignored, and the stored id stays unchanged.
            if (countById(id) == 0L) return@launch
            dataStore.edit { it[currentProjectIdKey] = id }
        }
    }

    override fun clearCurrentProject() {
        scope.launch {
            dataStore.edit { prefs ->
                prefs.remove(currentProjectIdKey)
            }
        }
    }

    override fun duplicate(
        sourceId: String,
        newName: String,
    ) {
        // A blank name is ignored silently, as in add.
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            withContext(Dispatchers.IO) {
                duplicateProject(this@SqliteProjectRepository, sourceId, trimmed)
            }
        }
    }

    /**
     * Unlike add, this throws IllegalArgumentException for a blank name. It returns the new id
     * after the list has been refreshed, and it does not make the project current.
     */
    override suspend fun createProject(name: String): String =
        withContext(Dispatchers.IO) {
            val trimmed = name.trim()
            require(trimmed.isNotEmpty())
            val id = UUID.randomUUID().toString()
            writableDb().insert(
                "projects",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("name", trimmed)
                    put("createdAtEpochMillis", System.currentTimeMillis())
                },
            )
            refreshFromDb()
            id
        }

    override suspend fun activateProject(id: String) {
        withContext(Dispatchers.IO) {
            // Same rule as selectProject, but the caller waits until the id is written.
            if (countById(id) == 0L) return@withContext
            dataStore.edit { it[currentProjectIdKey] = id }
        }
    }

    /**
     * Suspending form of remove: the table, the stored id and the published list are all updated
     * before this returns.
     */
    override suspend fun deleteProject(id: String) {
        withContext(Dispatchers.IO) {
            writableDb().delete("projects", "id = ?", arrayOf(id))
            val current = dataStore.data.first()[currentProjectIdKey]
            if (current == id) {
                val replacement = firstIdOldest()
                dataStore.edit { prefs ->
                    if (replacement != null) {
                        prefs[currentProjectIdKey] = replacement
                    } else {
                        prefs.remove(currentProjectIdKey)
                    }
                }
            }
            refreshFromDb()
        }
    }

    override suspend fun reconcileCurrentProjectAfterImport(
        preferredProjectId: String?,
    ): ProjectImportReconciliation =
        // Always IO: [withContext] moves the heavy work off the calling thread.
        withContext(Dispatchers.IO) {
            // Waits for DataStore's first read for the same reason as the start-up writes.
            firstSessionRead.await()
            refreshFromDb()
            val tracked = dataStore.data.first()[currentProjectIdKey]
            // False when nothing was tracked, so a missing key is never reported as an invalid id.
            val trackedWasMissing = tracked != null && countById(tracked) == 0L
            // Priority: an existing preferred id, then an existing tracked id, then the oldest
            // project, and null only when the table is empty.
            val nextId =
                when {
                    preferredProjectId != null && countById(preferredProjectId) > 0L -> preferredProjectId
                    tracked != null && countById(tracked) > 0L -> tracked
                    else -> firstIdOldest()
                }
            // Example: tracked "a" exists and preferred "b" exists, so nextId = "b" and this is
            // true. If tracked "a" no longer has a row and there is no preferred id, it is also
            // true, and invalidPreviousId is "a".
            val replacedId =
                trackedWasMissing ||
                    (preferredProjectId != null && preferredProjectId != tracked && nextId == preferredProjectId)
            // The id is written even when it equals the tracked one, so the stored value always
            // matches the returned activeProjectId.
            dataStore.edit { prefs ->
                if (nextId != null) {
                    prefs[currentProjectIdKey] = nextId
                } else {
                    prefs.remove(currentProjectIdKey)
                }
            }
            ProjectImportReconciliation(
                activeProjectId = nextId,
                replacedInvalidId = replacedId,
                invalidPreviousId = if (tracked != null && trackedWasMissing) tracked else null,
            )
        }
}
