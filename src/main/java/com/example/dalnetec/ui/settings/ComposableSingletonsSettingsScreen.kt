/*
 * Holds the settings screen's button labels, each a Text showing a string resource; as object
 * vals, each lambda is a single instance that is reused on every access.
 */
package com.example.dalnetec.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R

internal object ComposableSingletonsSettingsScreen {
    val deviceLinkButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_btn_device_link))
    }

    val applyLanguageButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_language_apply_restart))
    }
}
