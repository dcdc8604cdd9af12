/*
 * Holds one composable label per backup and maintenance button, each rendering a single Text from
 * a string resource. As vals of an object, every lambda is created once and the same instance is
 * reused each time it is read.
 */
package com.example.dalnetec.ui.maintenance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

/** Button contents of [MaintenanceScreen]. */
internal object ComposableSingletonsMaintenanceScreen {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons. stringResource resolves
     * during composition, so labels follow the current locale.
     */
    val exportPackLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_pack)) }
    val exportDatabaseLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_db)) }
    val exportSessionLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_session)) }
    val importDatabaseLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_db)) }
    val importPackLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_pack)) }
    val importSessionLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_session)) }
    /**
     * Takes its text from the project_cancel string, unlike the backup_ keys above.
     */
    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.project_cancel)) }
}
