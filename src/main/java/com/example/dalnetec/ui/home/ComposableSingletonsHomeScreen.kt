/*
 * Holds the home screen's fixed content blocks as lambda values in one object, so each block is
 * built once and the same instance is reused wherever it is passed. Seven take a LazyItemScope
 * receiver and fit a lazy list's item slot; helpButtonContent takes a RowScope receiver for a
 * row-style content slot. Text is resolved from string resources at composition, and styles come
 * from MaterialTheme.
 */
@file:Suppress(
  "Unused",
  "UnusedReceiverParameter",
)

package com.example.dalnetec.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.dalnetec.R

// Shared composable lambdas for the home screen's list items and help button.
@Suppress("unused")
object ComposableSingletonsHomeScreen {
  /**
   * The LazyItemScope receiver means this can only be called as item content inside a LazyColumn
   * or LazyRow.
   */
  internal val welcomeTitleLine1: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.home_welcome_title_line1),
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val welcomeSubtitle: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.home_welcome_subtitle),
      style = MaterialTheme.typography.bodyLarge,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * This 4.dp gap is half the height of the two 8.dp spacers below.
   */
  internal val smallSpacer: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(4.dp))
  }

  /**
   * Same 8.dp height as spacerBeforeHelp, but kept as its own value.
   */
  internal val spacerBeforeNavHints: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(8.dp))
  }

  internal val navDrawerHint: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.home_nav_drawer_hint),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val navOverflowHint: @Composable (LazyItemScope.() -> Unit) = {
    Text(
      text = stringResource(R.string.home_nav_overflow_hint),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val spacerBeforeHelp: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(8.dp))
  }

  internal val helpButtonContent: @Composable (RowScope.() -> Unit) = {
    Row {
      // The null contentDescription leaves the label text beside the icon as the only thing
      // accessibility services announce.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.Help,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
      )
      // Puts 8.dp between the 20.dp icon and the label.
      Spacer(Modifier.width(8.dp))
      Text(stringResource(R.string.home_btn_help))
    }
  }
}
