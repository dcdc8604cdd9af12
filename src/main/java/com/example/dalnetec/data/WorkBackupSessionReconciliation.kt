package com.example.dalnetec.data

/**
 * Ergebnis der Session-Reconciliation nach Global-Import.
 *
 * @param activeProjectId Aktives Projekt nach Reconciliation (Fallback bei ungültiger ID)
 * @param previousInvalidProjectId Gemeldete Projekt-ID vor Korrektur; null wenn kein Mismatch
 * @param projectIdWasReconciled true, wenn gespeicherte config-Projekt-ID nicht existierte
 * @param entranceRefsPruned Anzahl entfernter ungültiger Portal-Session-Referenzen (nicht eingangsfremde config-Punkte)
 */
data class WorkBackupSessionReconciliation(
    val activeProjectId: String?,
    val previousInvalidProjectId: String?,
    val projectIdWasReconciled: Boolean,
    val entranceRefsPruned: Int = 0
)
