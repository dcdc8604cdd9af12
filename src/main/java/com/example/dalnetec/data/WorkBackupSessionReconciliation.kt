package com.example.dalnetec.data

/**
 * Result of the session reconciliation after a full import.
 *
 * @param activeProjectId Active project after reconciliation (the fallback when the id was invalid)
 * @param previousInvalidProjectId Project id recorded before the correction; null when it was valid
 * @param projectIdWasReconciled true when the stored project id was replaced
 * @param entranceRefsPruned Number of entrance references removed because their project or point no longer exists
 */
data class WorkBackupSessionReconciliation(
    val activeProjectId: String?,
    val previousInvalidProjectId: String?,
    val projectIdWasReconciled: Boolean,
    val entranceRefsPruned: Int = 0
)
