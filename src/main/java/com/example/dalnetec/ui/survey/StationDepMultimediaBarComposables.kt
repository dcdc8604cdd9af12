/*
 * Supplies the multimedia bar's photo, video and radials button labels as composable lambdas, each
 * created once inside an object.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dalnetec.R

/**
 * Composable lambda constants for the multimedia bar.
 *
 * The button labels are resolved with `stringResource()`.
 */
internal object StationDepMultimediaBarComposables {
    /**
     * Each lambda has a RowScope receiver so it fits a button's content slot, and it resolves its
     * string during composition.
     */
    val photoButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.terrain_media_photo)) }
    val videoButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.terrain_media_video)) }
    val radialsButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.terrain_radials_btn)) }
}
