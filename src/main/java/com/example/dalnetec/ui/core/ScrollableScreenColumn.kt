/*
 * Lays out page content in a column that fills the screen, scrolls vertically, is inset by 24 dp
 * and keeps 16 dp between children.
 */
package com.example.dalnetec.ui.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-screen scrolling column of the text pages (settings, about, files…).
 */
@Composable
fun ScrollableScreenColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first. The padding is applied after verticalScroll, so the 24 dp
    // inset belongs to the scrolled content and moves with it; the remembered scroll state keeps
    // the position across recompositions.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}
