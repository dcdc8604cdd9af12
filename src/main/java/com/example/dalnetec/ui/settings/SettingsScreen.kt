/*
 * Shows the app settings screen. It reads stored preferences as lifecycle-aware Compose state and
 * writes user changes back. Display mode, survey entry mode and shot averaging are written as soon
 * as the user taps them. The language choice is different: it stays in a local draft until the
 * apply button stores it, applies the locale and restarts the activity. The current field device
 * is shown read-only, and a button opens the "device_link" route to change it.
 */
package com.example.dalnetec.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.AppLanguage
import com.example.dalnetec.data.AppLanguageReader
import com.example.dalnetec.data.AppLanguageStorage
import com.example.dalnetec.data.DisplayMode
import com.example.dalnetec.data.InterfacePreferencesRepository
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.setSurveyAverageRepeatedShots
import com.example.dalnetec.data.setSurveyEntryMode
import com.example.dalnetec.data.surveyAverageRepeatedShotsFlow
import com.example.dalnetec.data.surveyEntryModeFlow
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.theme.PocketTopoSectionTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn
import com.example.dalnetec.util.AppLocaleApplier
import com.example.dalnetec.util.AppRestart
import kotlinx.coroutines.launch

/**
 * Each section reads its selected state from a stored flow rather than from local state. So the
 * visible choice changes only after the store emits the new value. The language draft is the one
 * exception.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val nav = LocalNavController.current
    val scope = rememberCoroutineScope()
    val interfacePreferences = AppContainer.interfacePreferences
    // VISUAL_TOPO is shown only until the flow's first emission. collectAsStateWithLifecycle stops
    // collecting while the lifecycle is below STARTED.
    val surveyEntryMode by context.surveyEntryModeFlow().collectAsStateWithLifecycle(SurveyEntryMode.VISUAL_TOPO)
    // No initial value is passed here, so displayMode must be a StateFlow. Its current value is
    // used right away.
    val displayMode by interfacePreferences.displayMode.collectAsStateWithLifecycle()
    val storedAppLanguage by interfacePreferences.appLanguage.collectAsStateWithLifecycle()
    // DISTO_X_BLE is only the placeholder label shown until the stored device kind arrives.
    val surveyFieldDeviceKind by context.surveyFieldDeviceKindFlow().collectAsStateWithLifecycle(
        SurveyFieldDeviceKind.DISTO_X_BLE,
    )
    // The switch shows off until the stored flag is read.
    val averageRepeatedShots by context.surveyAverageRepeatedShotsFlow().collectAsStateWithLifecycle(false)
    // remember has no key, so the draft is seeded with the stored language only on the first
    // composition. The LaunchedEffect below keeps it in step after that.
    val appLanguageDraft = remember { mutableStateOf(storedAppLanguage) }
    // This runs again each time the stored language changes and overwrites the draft. An unsaved
    // pick is dropped. For example, if the user picks SPANISH and the store then emits ENGLISH,
    // the draft returns to ENGLISH.
    LaunchedEffect(storedAppLanguage) {
        appLanguageDraft.value = storedAppLanguage
    }

    ScrollableScreenColumn(modifier = modifier) {
        PocketTopoScreenTitle(stringResource(R.string.screen_settings_title))
        Text(
            text = stringResource(R.string.settings_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        PocketTopoSectionTitle(
            stringResource(R.string.settings_language_title),
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = stringResource(R.string.settings_language_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // selectableGroup, together with Role.RadioButton on each row, gives accessibility
        // services single-choice semantics.
        Column(Modifier.selectableGroup()) {
            AppLanguage.entries.forEach { language ->
                val selected = appLanguageDraft.value == language
                // This when is an expression over an enum, so it must be exhaustive. Adding an
                // AppLanguage entry will not compile until it has a label here.
                val label = when (language) {
                    AppLanguage.FRENCH -> stringResource(R.string.settings_language_french)
                    AppLanguage.ENGLISH -> stringResource(R.string.settings_language_english)
                    AppLanguage.SPANISH -> stringResource(R.string.settings_language_spanish)
                }
                // Tapping the row only changes the draft. Nothing is saved until the apply button
                // is pressed.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected,
                            onClick = { appLanguageDraft.value = language },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the other groups, this RadioButton has its own onClick. It sets the
                    // same draft as the row, so both click paths agree.
                    RadioButton(
                        selected = selected,
                        onClick = { appLanguageDraft.value = language },
                    )
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // The draft holder itself is passed, not its value, so the function reads whatever was
        // selected at the moment of the click.
        FilledTonalButton(
            onClick = { applyLanguageAndRestart(context, interfacePreferences, appLanguageDraft) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text(stringResource(R.string.settings_language_apply_restart))
        }

        PocketTopoSectionTitle(
            stringResource(R.string.settings_display_title),
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            text = stringResource(R.string.settings_display_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // setDisplayMode is called directly on click, with no coroutine. The radio follows once
        // displayMode emits the new value.
        Column(Modifier.selectableGroup()) {
            DisplayMode.entries.forEach { mode ->
                val selected = displayMode == mode
                val label = when (mode) {
                    DisplayMode.DEFAULT -> stringResource(R.string.settings_display_default)
                    DisplayMode.ENERGY_SAVING -> stringResource(R.string.settings_display_energy)
                    DisplayMode.DARK -> stringResource(R.string.settings_display_dark)
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected,
                            onClick = {
                                interfacePreferences.setDisplayMode(mode)
                            },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null makes the radio purely visual. The row's selectable is then
                    // the only click target.
                    RadioButton(selected = selected, onClick = null)
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }

        PocketTopoSectionTitle(
            stringResource(R.string.settings_entry_title),
            modifier = Modifier.padding(top = 16.dp),
        )
        // Entry mode is written inside a coroutine from rememberCoroutineScope. That coroutine is
        // cancelled if the screen leaves composition before the write finishes.
        Column(Modifier.selectableGroup()) {
            SurveyEntryMode.entries.forEach { mode ->
                val selected = surveyEntryMode == mode
                val label = when (mode) {
                    SurveyEntryMode.POCKETOPO -> stringResource(R.string.settings_entry_pocketopo)
                    SurveyEntryMode.VISUAL_TOPO -> stringResource(R.string.settings_entry_visual_topo)
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected,
                            onClick = {
                                scope.launch { context.setSurveyEntryMode(mode) }
                            },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = selected, onClick = null)
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }

        PocketTopoSectionTitle(
            stringResource(R.string.settings_device_title),
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            text = stringResource(R.string.settings_device_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The helper below turns the stored kind into a string resource id, and stringResource
        // resolves it to text.
        Text(
            text = stringResource(settingsDeviceKindLabel(surveyFieldDeviceKind)),
            style = MaterialTheme.typography.bodyLarge,
        )
        // launchSingleTop prevents repeated taps from stacking another device_link destination
        // when it is already on top of the back stack.
        FilledTonalButton(
            onClick = { nav.navigate("device_link") { launchSingleTop = true } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text(stringResource(R.string.settings_btn_device_link))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the remaining width, which keeps the switch at
            // the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.settings_average_shots_title),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = stringResource(R.string.settings_average_shots_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // checked follows the stored flag rather than local state. The switch flips only after
            // the write is stored and the flow emits the new value.
            Switch(
                checked = averageRepeatedShots,
                onCheckedChange = { enabled ->
                    scope.launch { context.setSurveyAverageRepeatedShots(enabled) }
                },
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}

/**
 * Returns a resource id rather than text. The when covers every SurveyFieldDeviceKind entry, so a
 * new kind needs its own label here.
 */
@Composable
private fun settingsDeviceKindLabel(kind: SurveyFieldDeviceKind): Int =
    when (kind) {
        SurveyFieldDeviceKind.NONE -> R.string.device_kind_none
        SurveyFieldDeviceKind.DISTO_X310_A3_SPP -> R.string.device_kind_disto_x310_spp
        SurveyFieldDeviceKind.DISTO_X_BLE -> R.string.device_kind_disto_x_ble
        SurveyFieldDeviceKind.DISTO_XBLE_UART -> R.string.device_kind_disto_xble_uart
        SurveyFieldDeviceKind.BRIC_4_5 -> R.string.device_kind_bric_45
        SurveyFieldDeviceKind.CAVWAY_X1_XBLE -> R.string.device_kind_cavway
        SurveyFieldDeviceKind.SAP_5 -> R.string.device_kind_sap5
        SurveyFieldDeviceKind.SAP_6 -> R.string.device_kind_sap6
    }

/**
 * Stores the drafted language, applies it as the locale and, when possible, restarts the activity
 * so the UI is rebuilt with the new strings. The order matters: the language is stored before the
 * restart so the restarted activity can read it.
 */
private fun applyLanguageAndRestart(
    context: Context,
    interfacePreferences: InterfacePreferencesRepository,
    draft: MutableState<AppLanguage>,
) {
    // The application context is used for storage and locale, so the calls do not depend on the
    // activity that is about to be restarted.
    val applicationContext = context.applicationContext
    val language = draft.value
    // This stores the language through the preferences repository synchronously, before any
    // restart happens.
    interfacePreferences.setAppLanguageSync(language)
    AppLocaleApplier.apply(applicationContext, language)
    // The stored language is read back. If it does not match yet, the faster storage path writes
    // it as well. For example, if readSync still returns FRENCH after SPANISH was chosen,
    // writeFast stores SPANISH.
    if (AppLanguageReader.readSync(applicationContext) != language) {
        AppLanguageStorage.writeFast(applicationContext, language)
    }
    // A restart happens only when the composition context is an Activity. With any other context
    // the language is stored and applied, but no restart takes place.
    val activity = context as? Activity
    if (activity != null) {
        AppRestart.restart(activity)
    }
}
