/*
 * Shows the sync overview as a scrollable column: a title, an intro paragraph in the muted
 * onSurfaceVariant color, a second paragraph in the default color, and a full-width button that
 * opens the maintenance destination. All text comes from string resources, and navigation uses the
 * controller read from LocalNavController.
 */
package com.example.dalnetec.ui.sync

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn

/**
 * Sync overview screen with a shortcut to the **`maintenance`** screen.
 */
@Composable
@Suppress("LongMethod")
fun SyncScreen(modifier: Modifier = Modifier){

    // Read during composition; the click lambda below captures it.
    val navController = LocalNavController.current

    ScrollableScreenColumn(
        modifier = modifier,
    ) {
        PocketTopoScreenTitle(text = stringResource(R.string.screen_sync_title))
        Text(
            text = stringResource(R.string.sync_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            stringResource(R.string.sync_surface),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The route string must match a destination registered in the navigation graph; Navigation
        // throws IllegalArgumentException when asked for a route it does not know.
        FilledTonalButton(
            onClick = {
                navController.navigate("maintenance") {
                    // If the maintenance destination is already on top, repeated taps reuse it
                    // instead of stacking copies on the back stack.
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.sync_btn_open_backup))
        }
    }
}
