/*
 * Draws the Tools tab as a stateless column. Every control shows a value passed in and reports a
 * change only through its callback, so the caller owns the surface, tool, brush, snap and undo
 * state. The onProfile flag decides which tool set, hint, help text and export label appear. Each
 * brush control sends onBrushChange a brush.copy with one field changed. The delete tool of each
 * surface is left out of the ordinary tool chips and gets its own chip with its own callback. The
 * private helpers supply the switch row and the help string for each tool.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import java.util.Locale

/**
 * Tools tab: surface (plan / profile), active tool, undo / redo, brush (colour, fill, width,
 * closed, continuity), station snap and exports of the view.
 * Picking a tool opens the tab of its surface (handled by the caller).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlanSketchToolsPanelContent(
    surface: PlanSketchWorkSurface,
    onSurfaceChange: (PlanSketchWorkSurface) -> Unit,
    planTool: PlanSketchTool,
    profileTool: ProfileSketchTool,
    onPlanToolChange: (PlanSketchTool) -> Unit,
    onProfileToolChange: (ProfileSketchTool) -> Unit,
    brush: PlanSketchBrushOptions,
    onBrushChange: (PlanSketchBrushOptions) -> Unit,
    snapStations: Boolean,
    onSnapStationsChange: (Boolean) -> Unit,
    snapRadiusDp: Float,
    onSnapRadiusDpChange: (Float) -> Unit,
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onPlanDelete: () -> Unit,
    onProfileDeleteAnnotation: () -> Unit,
    onExportPng: () -> Unit,
    onExportSvg: () -> Unit,
    onExportSurveySvgWalls: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only PROFILE_DEV counts as the profile. Any other value of surface is treated as the plan by
    // every branch below.
    val onProfile = surface == PlanSketchWorkSurface.PROFILE_DEV
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both chips read the same onProfile flag, so exactly one of them shows as selected.
            // Clicking the selected chip still calls onSurfaceChange with the current surface.
            FilterChip(
                selected = !onProfile,
                onClick = { onSurfaceChange(PlanSketchWorkSurface.PLAN) },
                label = { Text(stringResource(R.string.plan_sketch_tab_plan)) },
            )
            FilterChip(
                selected = onProfile,
                onClick = { onSurfaceChange(PlanSketchWorkSurface.PROFILE_DEV) },
                label = { Text(stringResource(R.string.plan_sketch_profile)) },
            )
        }
        Text(
            stringResource(if (onProfile) R.string.profile_sketch_hint else R.string.plan_sketch_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Tools of the chosen surface; delete has its own button below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.plan_sketch_tools),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // A disabled button never calls onUndo or onRedo. The panel trusts canUndo and canRedo
            // and does not look at any history itself.
            IconButton(onClick = onUndo, enabled = canUndo) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.plan_sketch_undo_cd))
            }
            IconButton(onClick = onRedo, enabled = canRedo) {
                Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = stringResource(R.string.plan_sketch_redo_cd))
            }
        }
        // The chips wrap onto new lines, and they follow the declaration order of the enum
        // entries.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (onProfile) {
                // DELETE_ANNOTATION is filtered out here so that its chip can be appended last
                // with a different callback.
                ProfileSketchTool.entries.filter { it != ProfileSketchTool.DELETE_ANNOTATION }.forEach { t ->
                    FilterChip(
                        selected = profileTool == t,
                        onClick = { onProfileToolChange(t) },
                        label = { Text(stringResource(profileToolLabelRes(t))) },
                    )
                }
                // Clicking this chip calls onProfileDeleteAnnotation rather than
                // onProfileToolChange(DELETE_ANNOTATION), so the caller decides what picking
                // delete does. The chip still shows as selected whenever profileTool equals
                // DELETE_ANNOTATION.
                FilterChip(
                    selected = profileTool == ProfileSketchTool.DELETE_ANNOTATION,
                    onClick = onProfileDeleteAnnotation,
                    label = { Text(stringResource(R.string.profile_sketch_tool_delete_annotation)) },
                )
            } else {
                // This is the plan version of the same split: DELETE is kept out of the loop and
                // gets its own chip below.
                PlanSketchTool.entries.filter { it != PlanSketchTool.DELETE }.forEach { t ->
                    FilterChip(
                        selected = planTool == t,
                        onClick = { onPlanToolChange(t) },
                        label = { Text(stringResource(planToolLabelRes(t))) },
                    )
                }
                // Clicking this chip routes to onPlanDelete instead of onPlanToolChange.
                FilterChip(
                    selected = planTool == PlanSketchTool.DELETE,
                    onClick = onPlanDelete,
                    label = { Text(stringResource(R.string.plan_sketch_tool_delete)) },
                )
            }
        }
        Text(
            stringResource(R.string.plan_sketch_tool_help_title),
            style = MaterialTheme.typography.labelLarge,
        )
        // The help text follows the active tool of the shown surface only. The other surface's
        // tool keeps its value but its help is not shown.
        Text(
            stringResource(if (onProfile) profileToolHelpRes(profileTool) else planToolHelpRes(planTool)),
            style = MaterialTheme.typography.bodySmall,
        )
        // This extra hint appears only on the plan with the vertex editing tool. The profile has
        // no such tool.
        if (!onProfile && planTool == PlanSketchTool.EDIT_VERTEX) {
            Text(
                stringResource(R.string.plan_sketch_vertex_snap_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider()

        // Stroke colour: the index picks the matching "mur <couleur>" layer.
        Text(stringResource(R.string.plan_sketch_colors), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list position i is what gets stored as brush.colorIndex, and selection compares
            // indices. Reordering planStrokeColorLabelResIds therefore changes which colour a
            // saved index means. A colorIndex outside the list leaves no chip selected.
            planStrokeColorLabelResIds.forEachIndexed { i, res ->
                FilterChip(
                    selected = brush.colorIndex == i,
                    onClick = { onBrushChange(brush.copy(colorIndex = i)) },
                    label = { Text(stringResource(res)) },
                )
            }
        }
        Text(stringResource(R.string.plan_sketch_fill_colors), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip labels are 1-based, so index 0 shows "1". ORing with 0xFF000000 forces the
            // alpha byte to FF for the swatch only. For example, a stored fill of 0x40336699 is
            // drawn as the opaque 0xFF336699, while brush.fillIndex stores just the index.
            PlanAreaFillArgb.forEachIndexed { i, argb ->
                FilterChip(
                    selected = brush.fillIndex == i,
                    onClick = { onBrushChange(brush.copy(fillIndex = i)) },
                    label = { Text("${i + 1}") },
                    leadingIcon = {
                        Box(
                            Modifier
                                .size(16.dp)
                                .background(Color(argb or 0xFF000000.toInt())),
                        )
                    },
                )
            }
        }
        // With %.0f the width shows as a whole number, and Locale.US keeps the output independent
        // of the device locale.
        Text(
            "${stringResource(R.string.plan_sketch_stroke_width)} : " +
                String.format(Locale.US, "%.0f dp", brush.strokeWidthDp),
            style = MaterialTheme.typography.titleSmall,
        )
        // With steps = 14 the slider has 14 inner stops plus its two ends, which makes 16
        // positions 1 dp apart. The width therefore snaps to whole values from 1 to 16 dp.
        Slider(
            value = brush.strokeWidthDp,
            onValueChange = { onBrushChange(brush.copy(strokeWidthDp = it)) },
            valueRange = 1f..16f,
            steps = 14,
        )
        // Every switch row builds a fresh brush copy with only the toggled flag changed. The other
        // brush fields keep the values passed in.
        SketchPanelSwitchRow(
            stringResource(R.string.plan_sketch_closed),
            brush.strokeClosed,
        ) { onBrushChange(brush.copy(strokeClosed = it)) }
        SketchPanelSwitchRow(
            stringResource(R.string.plan_sketch_stroke_continuity),
            brush.strokeContinuity,
        ) { onBrushChange(brush.copy(strokeContinuity = it)) }
        Text(
            stringResource(R.string.plan_sketch_stroke_continuity_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider()

        // Station snap for drawn points (plan); the radius is in dp on screen.
        SketchPanelSwitchRow(
            stringResource(R.string.plan_sketch_snap_stations),
            snapStations,
            onSnapStationsChange,
        )
        // The radius still shows when snapping is off. Locale.US formats 12.5 as "12.5 dp" even on
        // locales that use a decimal comma.
        Text(
            "${stringResource(R.string.plan_sketch_snap_radius)} : " +
                String.format(Locale.US, "%.1f dp", snapRadiusDp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // With no steps the radius is continuous from 0 to 40 dp. Disabling the slider when
        // snapStations is false blocks edits but keeps the current value.
        Slider(
            value = snapRadiusDp,
            onValueChange = onSnapRadiusDpChange,
            valueRange = 0f..40f,
            enabled = snapStations,
        )
        // This divider separates the snap settings from the export buttons.
        HorizontalDivider()

        // Exports of the current view of the chosen surface, then the survey SVG (walls, metres).
        Text(stringResource(R.string.plan_sketch_export), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = onExportPng) { Text(stringResource(R.string.plan_sketch_export_png)) }
            OutlinedButton(onClick = onExportSvg) { Text(stringResource(R.string.plan_sketch_export_svg)) }
            // Only the label changes with the surface. Both labels call the same
            // onExportSurveySvgWalls, so the caller must branch on the surface itself.
            OutlinedButton(onClick = onExportSurveySvgWalls) {
                Text(
                    stringResource(
                        if (onProfile) {
                            R.string.profile_sketch_export_survey_svg_walls
                        } else {
                            R.string.plan_sketch_export_survey_svg_walls
                        },
                    ),
                )
            }
        }
    }
}

/**
 * The label's weight(1f) takes all the free width, which pushes the switch to the right end of the
 * row.
 */
@Composable
private fun SketchPanelSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The when has no else branch, so adding a PlanSketchTool entry stops compilation until it has a
 * help string. DELETE is mapped even though its chip is separate, because planTool can hold
 * DELETE.
 */
private fun planToolHelpRes(tool: PlanSketchTool) = when (tool) {
    PlanSketchTool.PAN -> R.string.plan_sketch_tool_help_pan
    PlanSketchTool.PENCIL -> R.string.plan_sketch_tool_help_pencil
    PlanSketchTool.DASHED -> R.string.plan_sketch_tool_help_dashed
    PlanSketchTool.ERASER -> R.string.plan_sketch_tool_help_eraser
    PlanSketchTool.AREA -> R.string.plan_sketch_tool_help_area
    PlanSketchTool.EDIT_VERTEX -> R.string.plan_sketch_tool_help_edit_vertex
    PlanSketchTool.TEXT -> R.string.plan_sketch_tool_help_text
    PlanSketchTool.DIMENSION -> R.string.plan_sketch_tool_help_dimension
    PlanSketchTool.DELETE -> R.string.plan_sketch_tool_help_delete
}

/**
 * This mapping is exhaustive in the same way for ProfileSketchTool. DELETE_ANNOTATION maps to the
 * profile delete help.
 */
private fun profileToolHelpRes(tool: ProfileSketchTool) = when (tool) {
    ProfileSketchTool.PAN -> R.string.profile_sketch_tool_help_pan
    ProfileSketchTool.PENCIL -> R.string.profile_sketch_tool_help_pencil
    ProfileSketchTool.DASHED -> R.string.profile_sketch_tool_help_dashed
    ProfileSketchTool.ERASER -> R.string.profile_sketch_tool_help_eraser
    ProfileSketchTool.AREA -> R.string.profile_sketch_tool_help_area
    ProfileSketchTool.TEXT -> R.string.profile_sketch_tool_help_text
    ProfileSketchTool.DIMENSION -> R.string.profile_sketch_tool_help_dimension
    ProfileSketchTool.DELETE_ANNOTATION -> R.string.profile_sketch_tool_help_delete
}
