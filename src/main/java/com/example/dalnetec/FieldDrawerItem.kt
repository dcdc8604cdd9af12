/*
 * Holds one drawer entry: a route string, a string-resource label id and an icon.
 */
package com.example.dalnetec

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class FieldDrawerItem(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
)
