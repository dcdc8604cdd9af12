/*
 * Renders the home page as one scrolling column: two title lines (the second carries the app
 * version label), a welcome text, a section naming the active project, a feature summary, and a
 * help section whose button opens the "help" route. The active project's name is derived from two
 * flows of the shared project repository. Each flow is collected as lifecycle-aware state, so the
 * screen recomposes when either the project list or the current id changes. Navigation uses the
 * controller taken from LocalNavController.
 */
package com.example.dalnetec.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.util.appVersionLabel

/**
 * Home screen: a short overview.
 */
@Composable
fun HomeScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The label is built once per context instance, not again on every recomposition.
    val version = remember(context) { appVersionLabel(context) }
    val navController = LocalNavController.current
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest values.
    val projects by AppContainer.projectRepository.projects.collectAsStateWithLifecycle()
    val currentProjectId by AppContainer.projectRepository.currentProjectId.collectAsStateWithLifecycle()
    // The result is null when no project is selected and also when the id matches no project in
    // the list, for example a stale id. In both cases the hint text is shown below. Keying on both
    // values recomputes the name when either one changes.
    val currentProjectName = remember(projects, currentProjectId) {
        currentProjectId?.let { id -> projects.firstOrNull { it.id == id }?.name }
    }

    // The padding insets the items inside the scrolling area, so it scrolls with the content.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PocketTopoScreenTitle(
                stringResource(R.string.home_welcome_title_line1),
            )
        }
        item {
            PocketTopoScreenTitle(
                stringResource(R.string.home_welcome_title_line2, version),
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_welcome_subtitle),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_project_section_title),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        item {
            val infoText =
                currentProjectName?.let { stringResource(R.string.home_active_project, it) }
                    ?: stringResource(R.string.home_no_project_hint)
            // The weight uses the same null test as the text, so an active project name appears
            // semi-bold and the hint appears in normal weight.
            Text(
                text = infoText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (currentProjectName != null) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_features_title),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_features_body),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_help_section_title),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        item {
            Text(
                text = stringResource(R.string.home_help_section_body),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        item {
            Button(
                onClick = { navController.navigate("help") { launchSingleTop = true } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A label that is too long is cut to one line, so the button keeps a single-line
                // height.
                Text(text = stringResource(R.string.home_btn_help), maxLines = 1)
            }
        }
    }
}
