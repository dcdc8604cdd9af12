/*
 * Draws screen and section headings in the shared title color from PocketTopoMenuColors.title(),
 * which follows whether the theme's surface is light or dark. The screen title uses bold
 * headlineSmall with an optional alignment, where null keeps Text's default. The section title
 * uses semibold titleMedium and takes no alignment.
 */
package com.example.dalnetec.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
fun PocketTopoScreenTitle(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.headlineSmall,
        color = PocketTopoMenuColors.title(),
        fontWeight = FontWeight.Bold,
        textAlign = textAlign,
    )
}

@Composable
fun PocketTopoSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium,
        color = PocketTopoMenuColors.title(),
        fontWeight = FontWeight.SemiBold,
    )
}
