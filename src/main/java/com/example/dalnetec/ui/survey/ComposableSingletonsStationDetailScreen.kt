/*
 * Holds fixed composable content for the station detail screen: button labels, list headers,
 * empty-list text, icons, and the titles and buttons of the delete and add dialogs. Each piece is
 * a lambda stored once in an internal object, so every caller that passes one as a slot argument
 * gets the same instance on each recomposition. The receiver matches the slot each lambda fills:
 * RowScope lambdas go into button content, LazyItemScope lambdas into lazy list items, and plain
 * lambdas into icon or title slots. All text is read from string resources when it is composed, so
 * it follows the current locale.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dalnetec.R

/**
 * Every member is a val set up with the object and takes no parameters, so content that depends on
 * screen state has to be built elsewhere.
 */
internal object ComposableSingletonsStationDetailScreen {
    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.station_detail_back))
    }

    internal val radialModeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.station_detail_radial_mode))
    }

    /**
     * Top padding of 8 dp and bottom padding of 4 dp leave more space above the shots header than
     * between it and the first shot.
     */
    internal val shotsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.station_detail_shots_title),
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall
        )
    }

    /**
     * Uses the onSurfaceVariant color instead of the default content color, which sets it apart
     * from the header above it.
     */
    internal val shotsEmptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.station_detail_shots_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val addShotFabIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.station_detail_shot_fab_cd))
    }

    /**
     * This yes/cancel pair repeats the strings of the shot deletion pair; changing one pair
     * leaves the other as it is.
     */
    internal val deleteStationConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stations_delete_confirm_yes))
    }

    internal val deleteStationCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    internal val deleteStationTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_delete_confirm_title))
    }

    internal val deleteShotConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stations_delete_confirm_yes))
    }

    internal val deleteShotCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.project_cancel))
    }

    internal val deleteShotTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_shot_delete_confirm_title))
    }

    internal val editStationIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.stations_cd_edit))
    }

    internal val deleteStationIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.stations_cd_delete))
    }

    /**
     * The star icon has a null content description because the text beside it already names the
     * action, and the 8 dp end padding keeps the icon off the text.
     */
    internal val setReferenceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        Text(stringResource(R.string.stations_set_reference))
    }

    /**
     * The shot icons use their own description strings, separate from the station edit and delete
     * ones, so the two can be worded differently.
     */
    internal val inverseShotIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SwapHoriz, contentDescription = stringResource(R.string.stations_shot_cd_inverse))
    }

    internal val deleteShotIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.stations_shot_cd_delete))
    }

    // Slot that intentionally renders nothing
    internal val emptySlot: @Composable () -> Unit = {
    }

    internal val addShotTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_shot_add_title))
    }

    /**
     * Plain Text with no style of its own, so the slot that hosts it decides the typography.
     */
    internal val newStationCodeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_shot_new_code))
    }

    internal val noteOptionalLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_field_note_optional))
    }
}
