/*
 * Creates a new project from a .trox document and fills it with the document's survey network. The
 * document is parsed and rejected before any project exists. The project is named from the
 * document or the file, and only a successful network import activates it, recomputes its data and
 * refreshes the flows.
 */
package com.example.dalnetec.data

import com.example.dalnetec.data.survey.TroxImportNames
import com.example.dalnetec.data.survey.TroxImportResult
import com.example.dalnetec.data.survey.TroxSurveyDocument

/**
 * Imports a .trox document into a NEW project.
 * If the network import fails, the created project is deleted.
 */
internal suspend fun SqliteSurveyRepository.importTroxAsNewProjectBody(
    documentUtf8: String,
    fallbackFileName: String?,
): TroxImportResult {
    val parsed = TroxSurveyDocument.parse(documentUtf8)
    if (!parsed.ok) {
        return TroxImportResult(success = false, message = parsed.errors.firstOrNull() ?: "Fichier .trox invalide.")
    }

    // The name comes from the cave name in the document, or else from the fallback file name, or
    // else from the fixed default.
    val projectBaseName = TroxImportNames.parseCaveName(documentUtf8)
        ?: fallbackFileName?.let { TroxImportNames.projectNameFromFileName(it) }
        ?: "Import VisualTopo"
    val existingNames = projectRepository.projects.value.map { it.name }
    // The base name is checked against the names of all existing projects before creation.
    val projectName = TroxImportNames.uniqueProjectName(projectBaseName, existingNames)
    val projectId = projectRepository.createProject(projectName)

    val imported = importTroxNetworkIntoProject(
        projectId,
        parsed.legs,
        replaceExisting = false,
    )
    // On failure, the import's own result is returned unchanged, and the project is never
    // activated.
    if (!imported.success) {
        projectRepository.deleteProject(projectId)
        return imported
    }

    // The project is activated only after its legs are in place, so the active project is never
    // half imported.
    projectRepository.activateProject(projectId)

    recomputeAndPersist(projectId)
    refresh(projectId)

    return TroxImportResult(
        success = true,
        message = "Projet « $projectName » créé : ${imported.stationsCreated} poste(s), ${imported.legsImported} visée(s).",
        stationsCreated = imported.stationsCreated,
        legsImported = imported.legsImported,
    )
}
