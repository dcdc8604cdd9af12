package com.example.dalnetec.data

/** Résultat de la réconciliation du projet courant après un import. */
data class ProjectImportReconciliation(
    val activeProjectId: String?,
    val replacedInvalidId: Boolean,
    val invalidPreviousId: String?,
)
