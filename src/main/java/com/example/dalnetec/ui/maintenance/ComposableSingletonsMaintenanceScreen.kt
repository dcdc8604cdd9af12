package com.example.dalnetec.ui.maintenance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

/** Contenus des boutons de [MaintenanceScreen]. */
internal object ComposableSingletonsMaintenanceScreen {
    /**
     * Each value is a content lambda with a RowScope receiver that shows only a label. As object
     * properties, the same lambda instances are reused on every recomposition.
     */
    val lambda: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_pack)) }
    val lambda2: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_db)) }
    val lambda3: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_export_session)) }
    val lambda4: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_db)) }
    val lambda5: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_pack)) }
    val lambda6: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_import_session)) }
    val lambda7: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.project_cancel)) }
}
