/*
 * Keeps one shared set of repositories for the whole process, with every write and getter guarded
 * by a single lock. The application context and the interface-preferences and entrance-reference
 * repositories can be set up before the database is touched. Full setup then runs database
 * recovery and builds the project, topo and survey repositories in dependency order. A rebind
 * cancels their background work, closes the shared WorkDb instance and builds them again. It also
 * bumps a counter that long-lived flows watch so they move to the new instances.
 */
package com.example.dalnetec.data

import android.content.Context
import com.example.dalnetec.data.db.WorkDb
import com.example.dalnetec.data.db.WorkPaths
import com.example.dalnetec.data.db.recoverCorruptWorkDatabaseIfNeeded
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hand-written DI glue.
 *
 * Init order:
 *   1. [initInterfacePreferences] — interface preferences + entrance reference
 *   2. [init] — work database recovery + repositories
 *
 * [rebindRepository] recreates the repositories on a fresh database instance.
 */
object AppContainer {

    /**
     * Single monitor for all mutations and getters, so a reader never sees the three database
     * repositories mid-replacement.
     */
    private val lock = Any()

    /**
     * Kept so the preference and entrance-reference getters can still create their repository when
     * only the context has been stored, for example after resetForTests(context).
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var interfacePrefs: InterfacePreferencesRepository? = null

    @Volatile
    private var projectRepo: ProjectRepository? = null

    @Volatile
    private var topoRepo: TopoRepository? = null

    @Volatile
    private var surveyRepo: SurveyRepository? = null

    @Volatile
    private var entranceRefRepo: EntranceReferenceRepository? = null

    /**
     * Starts at 0. Each announceRebind adds one (0 → 1 → 2), so the StateFlow always emits a new
     * distinct value and collectors are not skipped by conflation.
     */
    private val rebindCount = MutableStateFlow(0)

    /**
     * Changes on each [announceRebind], called by the import once the rebound session is
     * reconciled: flows built once from the repositories are wrapped in
     * `rebinds.flatMapLatest { ... }` so they follow the new ones.
     */
    val rebinds: StateFlow<Int> = rebindCount

    fun announceRebind() {
        rebindCount.value++
    }

    /** Interface preferences + entrance reference — safe before [init]. */
    fun initInterfacePreferences(context: Context) {
        // Repeat calls keep the existing repositories and only refresh the stored application
        // context.
        synchronized(lock) {
            val app = context.applicationContext
            appContext = app
            if (interfacePrefs == null) {
                interfacePrefs = InterfacePreferencesRepository.getOrCreate(app)
            }
            if (entranceRefRepo == null) {
                entranceRefRepo = EntranceReferenceRepository.getOrCreate(app)
            }
        }
    }

    /**
     * Falls back to getOrCreate on the stored context without caching the result in
     * interfacePrefs. It throws IllegalStateException when neither is set.
     */
    val interfacePreferences: InterfacePreferencesRepository get() =
        synchronized(lock) {
            interfacePrefs
                ?: appContext?.let(InterfacePreferencesRepository::getOrCreate)
                ?: error(
                    "Préférences interface non initialisées : appeler AppContainer.initInterfacePreferences(context).",
                )
        }

    fun init(context: Context) {
        initInterfacePreferences(context)
        val app = context.applicationContext
        // Recovery runs before any repository is constructed and outside the lock, so a corrupt
        // work database is dealt with before SqliteProjectRepository opens it.
        recoverCorruptWorkDatabaseIfNeeded(app)
        synchronized(lock) {
            // A non-null project repository makes repeat init calls no-ops. Topo needs project and
            // survey needs both, which fixes the construction order.
            if (projectRepo == null) {
                try {
                    projectRepo = SqliteProjectRepository(app)
                    topoRepo = SqliteTopoRepository(app, projectRepo!!)
                    surveyRepo = SqliteSurveyRepository(app, projectRepo!!, topoRepo!!)
                    entranceRefRepo = EntranceReferenceRepository.getOrCreate(app)
                } catch (t: Throwable) {
                    projectRepo = null
                    topoRepo = null
                    surveyRepo = null
                    throw t
                }
            }
        }
    }

    /**
     * Recreates the three repositories on a new database instance.
     */
    fun rebindRepository(context: Context, reconcileSessionOnBootstrap: Boolean = true) {
        // Background work of the old repositories is cancelled before the shared WorkDb instance
        // is closed underneath them.
        synchronized(lock) {
            (projectRepo as? SqliteProjectRepository)?.cancelBackgroundWork()
            (topoRepo as? SqliteTopoRepository)?.cancelBackgroundWork()
            (surveyRepo as? SqliteSurveyRepository)?.cancelBackgroundWork()
            projectRepo = null
            topoRepo = null
            surveyRepo = null
            WorkDb.closeInstance()
            val app = context.applicationContext
            // Unlike init, there is no corruption recovery here, and the preference and
            // entrance-reference repositories are kept. Only the project repository receives
            // reconcileSessionOnBootstrap.
            projectRepo = SqliteProjectRepository(app, reconcileSessionOnBootstrap)
            topoRepo = SqliteTopoRepository(app, projectRepo!!)
            surveyRepo = SqliteSurveyRepository(app, projectRepo!!, topoRepo!!)
        }
    }

    /**
     * Unlike the preference getters, this one never creates a repository lazily. It throws
     * IllegalStateException until init or rebindRepository has run.
     */
    val projectRepository: ProjectRepository get() =
        synchronized(lock) {
            projectRepo
                ?: error("AppContainer non initialisé : appeler AppContainer.init(context).")
        }

    val topoRepository: TopoRepository get() =
        synchronized(lock) {
            topoRepo
                ?: error("AppContainer non initialisé : appeler AppContainer.init(context).")
        }

    val surveyRepository: SurveyRepository get() =
        synchronized(lock) {
            surveyRepo
                ?: error("AppContainer non initialisé : appeler AppContainer.init(context).")
        }

    /**
     * Same fallback as interfacePreferences: created from the stored context on each call while
     * entranceRefRepo is null.
     */
    val entranceReferenceRepository: EntranceReferenceRepository get() =
        synchronized(lock) {
            entranceRefRepo
                ?: appContext?.let(EntranceReferenceRepository::getOrCreate)
                ?: error(
                    "Référence entrée non initialisée : appeler AppContainer.initInterfacePreferences(context).",
                )
        }

    /** Unit tests only: resets the singleton state between suites. */
    fun resetForTests(context: Context? = null) {
        // Also drops the entrance-reference repository and replaces the stored context (null when
        // none is given). The interface-preferences repository is left in place.
        synchronized(lock) {
            (projectRepo as? SqliteProjectRepository)?.cancelBackgroundWork()
            (topoRepo as? SqliteTopoRepository)?.cancelBackgroundWork()
            (surveyRepo as? SqliteSurveyRepository)?.cancelBackgroundWork()
            projectRepo = null
            topoRepo = null
            surveyRepo = null
            entranceRefRepo = null
            appContext = context?.applicationContext
            WorkDb.closeInstance()
            WorkPaths.invalidateCache()
        }
    }
}
