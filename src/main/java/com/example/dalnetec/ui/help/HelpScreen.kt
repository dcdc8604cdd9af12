/*
 * Shows a scrollable help page built from a fixed list of heading and paragraph string pairs. The
 * same list is rendered twice in one lazy column: first as tappable table-of-contents buttons,
 * then as the full sections, so a button's position maps directly to its section's position. A tap
 * launches an animated scroll through the shared list state. Adding, removing or reordering
 * entries in helpSections keeps both halves aligned, but any extra item placed before the sections
 * shifts every scroll target unless the offset in firstSectionIndex changes with it.
 */
package com.example.dalnetec.ui.help

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.theme.PocketTopoSectionTitle
import kotlinx.coroutines.launch

/** One help section: its heading and its paragraph. */
private data class HelpSection(@StringRes val title: Int, @StringRes val body: Int)

/** Sections in reading order, from the field workflow to the author. */
private val helpSections = listOf(
    HelpSection(R.string.help_h_workflow, R.string.help_p_workflow),
    HelpSection(R.string.help_h_navigation, R.string.help_p_navigation),
    HelpSection(R.string.help_h_projects, R.string.help_p_projects),
    HelpSection(R.string.help_h_stations, R.string.help_p_stations),
    HelpSection(R.string.help_h_points, R.string.help_p_points),
    HelpSection(R.string.help_h_map, R.string.help_p_map),
    HelpSection(R.string.help_h_plan_sketch, R.string.help_p_plan_sketch),
    HelpSection(R.string.help_h_profile, R.string.help_p_profile),
    HelpSection(R.string.help_h_device, R.string.help_p_device),
    HelpSection(R.string.help_h_field_tips, R.string.help_p_field_tips),
    HelpSection(R.string.help_h_files, R.string.help_p_files),
    HelpSection(R.string.help_h_import_export, R.string.help_p_import_export),
    HelpSection(R.string.help_h_maintenance, R.string.help_p_maintenance),
    HelpSection(R.string.help_h_settings, R.string.help_p_settings),
    HelpSection(R.string.help_h_troubleshoot, R.string.help_p_troubleshoot),
    HelpSection(R.string.help_h_speleotopo, R.string.help_p_speleotopo),
    HelpSection(R.string.help_h_author, R.string.help_p_author),
)

/**
 * Help: introduction, table of contents (a tapped title scrolls to its section), then the
 * sections.
 */
@Composable
fun HelpScreen(modifier: Modifier = Modifier) {
    /**
     * The list state is remembered across recompositions and shared by the column and the
     * table-of-contents buttons, which scroll it.
     */
    val listState = rememberLazyListState()
    /**
     * animateScrollToItem suspends, so each tap launches it in this scope, which is cancelled when
     * HelpScreen leaves the composition.
     */
    val scope = rememberCoroutineScope()
    // Items before the first section: title, intro, table-of-contents hint and one entry per section.
    val firstSectionIndex = 3 + helpSections.size

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { PocketTopoScreenTitle(stringResource(R.string.screen_help_title)) }
        item {
            Text(
                text = stringResource(R.string.help_intro),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        item {
            Text(
                text = stringResource(R.string.help_toc_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // With 17 sections, firstSectionIndex is 3 + 17 = 20, so tapping the entry at index 2
        // scrolls to item 22, the third full section. This holds only while exactly three single
        // items come before these buttons and both itemsIndexed blocks iterate the same list.
        itemsIndexed(helpSections) { index, section ->
            TextButton(onClick = { scope.launch { listState.animateScrollToItem(firstSectionIndex + index) } }) {
                Text(stringResource(section.title))
            }
        }
        // The index is unused here; each section's list position comes from following the three
        // header items and the whole table of contents.
        itemsIndexed(helpSections) { _, section ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                PocketTopoSectionTitle(stringResource(section.title))
                Text(
                    text = stringResource(section.body),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
