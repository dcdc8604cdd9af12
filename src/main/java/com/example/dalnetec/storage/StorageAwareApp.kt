/*
 * Holds back the app's composable content until AppContainer has finished initializing in the
 * background. Interface preferences are set up synchronously, once per application context. A
 * coroutine then runs AppContainer.init on the IO dispatcher. On success a state flag swaps the
 * spinner for the content. On failure the error is logged, written through StartupCrashLog and
 * turned into text for an error screen. The two state values choose which of three branches
 * renders, and the error branch takes priority.
 */
package com.example.dalnetec.storage

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.db.WorkPaths
import com.example.dalnetec.util.StartupCrashLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "DalneTec"

/**
 * Uses the throwable's message, or its simple class name when the message is null, and appends the
 * crash-file path when a work directory was resolved; e.g. a null-message IllegalStateException
 * with workDir "/w" gives "IllegalStateException\n\nTrace : /w/dernier_plantage.txt".
 */
private fun buildInitErrorMessage(t: Throwable, workDir: String?): String {
    val base = t.message ?: t.javaClass.simpleName
    val trace = workDir?.let { "\n\nTrace : $it/dernier_plantage.txt" } ?: ""
    return base + trace
}

@Composable
fun StorageAwareApp(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val appContext = remember(context) { context.applicationContext }

    // remember runs the block only on first composition or when appContext changes, so preference
    // setup is not repeated on recomposition; the returned true is only the value to remember.
    remember(appContext) {
        AppContainer.initInterfacePreferences(appContext)
        true
    }

    var containerReady by remember { mutableStateOf(false) }
    var initError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key starts this once per entry into composition; the launched job belongs to the
    // remembered scope and is cancelled with it.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    AppContainer.init(appContext)
                }
                // Set only after the IO work returns without throwing, so content() never renders
                // before init completes.
                containerReady = true
            } catch (t: Throwable) {
                Log.e(TAG, "AppContainer.init", t)
                StartupCrashLog.write(appContext, t, "AppContainer.init")
                // Resolving the work directory can itself throw; null then just drops the trace
                // line from the message.
                val workDir = try {
                    WorkPaths.workDirectory(appContext).absolutePath
                } catch (e: Exception) {
                    null
                }
                initError = buildInitErrorMessage(t, workDir)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Checked first because containerReady stays false after a failure, which would
            // otherwise leave the spinner showing forever.
            initError != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.startup_error_title),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        text = stringResource(R.string.startup_error_hint),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = initError.orEmpty(),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Shown while init is still running and no error has been recorded.
            !containerReady -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            else -> content()
        }
    }
}
