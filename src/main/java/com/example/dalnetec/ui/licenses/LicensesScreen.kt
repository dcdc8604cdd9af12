/*
 * Builds a licenses screen from string resources: a title, an intro paragraph, one text line per
 * entry in a fixed list of library notices, then a divider and a centered footer. All children are
 * placed in order inside ScrollableScreenColumn, and the screen keeps no state of its own.
 */
package com.example.dalnetec.ui.licenses

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.dalnetec.R
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn
import com.example.dalnetec.util.appVersionLabel

/**
 * The modifier goes only to the outer column, so callers can size or pad the whole screen but not
 * its inner texts.
 */
@Composable
fun LicensesScreen(modifier: Modifier = Modifier) {
    // The lines are shown in this list's order, so adding a library needs both a string resource
    // and an entry here.
    val lines = listOf(
        R.string.lic_line_kotlin,
        R.string.lic_line_compose,
        R.string.lic_line_material,
        R.string.lic_line_navigation,
        R.string.lic_line_coroutines,
        R.string.lic_line_osmdroid,
        R.string.lic_line_androidx,
    )
    ScrollableScreenColumn(
        modifier = modifier,
    ) {
        PocketTopoScreenTitle(stringResource(R.string.screen_licenses_title))
        Text(
            text = stringResource(R.string.licenses_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each line gets 6 dp of top padding so consecutive entries stay apart below the intro
        // text.
        lines.forEach { resId ->
            Text(
                text = stringResource(resId),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Vertical padding puts 16 dp above and below the divider, separating the library list
        // from the footer.
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        // The footer is formatted in two levels: the version label fills about_copyright's format
        // argument, and that finished string then fills licenses_footer's argument.
        Text(
            text = stringResource(
                R.string.licenses_footer,
                stringResource(R.string.about_copyright, appVersionLabel(LocalContext.current)),
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
