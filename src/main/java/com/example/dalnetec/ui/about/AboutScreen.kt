package com.example.dalnetec.ui.about

import androidx.compose.foundation.layout.padding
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

@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Called without remember, so the label is rebuilt each time this screen recomposes.
    val appVersion = appVersionLabel(context)
    // Children appear top to bottom in the order written below.
    ScrollableScreenColumn(modifier = modifier) {
        PocketTopoScreenTitle(stringResource(R.string.screen_about_title))
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            stringResource(R.string.about_description),
            style = MaterialTheme.typography.bodyMedium
        )
        // The top padding sets this paragraph apart from the description. It shares the muted
        // onSurfaceVariant colour with the tagline.
        Text(
            stringResource(R.string.about_speleotopo_chain),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            stringResource(R.string.app_tagline),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            stringResource(R.string.about_copyright, appVersion),
            modifier = Modifier.padding(top = 24.dp),
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center
        )
    }
}
