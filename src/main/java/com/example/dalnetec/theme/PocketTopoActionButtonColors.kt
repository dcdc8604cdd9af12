/*
 * Supplies fixed orange and green Material 3 button colors for import and export actions. Each
 * composable builds ButtonColors from one container color with white content. For the disabled
 * state it dims both to 38% alpha, so a disabled button keeps its hue.
 */
package com.example.dalnetec.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Fixed colors, the same in the light and dark themes (import / export). */
object PocketTopoActionButtonColors {
    val Import = Color(0xFFF57C00)
    val OnImport = Color.White
    val Export = Color(0xFF2E7D32)
    val OnExport = Color.White

    @Composable
    fun import(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = Import,
        contentColor = OnImport,
        disabledContainerColor = Import.copy(alpha = 0.38f),
        disabledContentColor = OnImport.copy(alpha = 0.38f),
    )

    @Composable
    fun export(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = Export,
        contentColor = OnExport,
        disabledContainerColor = Export.copy(alpha = 0.38f),
        disabledContentColor = OnExport.copy(alpha = 0.38f),
    )
}
