package com.example.dalnetec.data

/** Result of reconciling the current project after an import. */
data class ProjectImportReconciliation(
    val activeProjectId: String?,
    val replacedInvalidId: Boolean,
    val invalidPreviousId: String?,
)
