package com.example.dalnetec.ui.survey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.dalnetec.R
import com.example.dalnetec.storage.CaptureVideoWithLimitContract
import com.example.dalnetec.storage.TerrainMultimediaStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Photo and video of the departure station [depCode], saved under the project's multimedia folder
 * with the next number, plus the button that opens the radial survey from that station.
 */
@Composable
fun StationDepMultimediaBar(
    projectName: String?,
    depCode: String,
    onRadials: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var counts by remember { mutableStateOf(TerrainMultimediaStorage.MediaCounts(0, 0)) }
    var message by remember { mutableStateOf<String?>(null) }
    // Bumped after each save so the counts are read again.
    var refresh by remember { mutableIntStateOf(0) }
    // The capture target and its MIME type, kept until the camera app answers.
    var pending by remember { mutableStateOf<Pair<File, String>?>(null) }

    LaunchedEffect(projectName, depCode, refresh) {
        counts = withContext(Dispatchers.IO) {
            runCatching { TerrainMultimediaStorage.countMedia(context, projectName, depCode) }
                .getOrDefault(TerrainMultimediaStorage.MediaCounts(0, 0))
        }
    }

    fun onCaptured(ok: Boolean) {
        val (file, mime) = pending ?: return
        pending = null
        if (!ok) {
            file.delete()
            return
        }
        scope.launch {
            message = withContext(Dispatchers.IO) {
                try {
                    val saved = TerrainMultimediaStorage.publishCapturedFile(context, projectName, depCode, file, mime)
                    context.getString(R.string.terrain_media_saved, saved)
                } catch (e: Exception) {
                    e.message ?: context.getString(R.string.terrain_media_save_fail)
                } finally {
                    file.delete()
                }
            }
            refresh++
        }
    }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { onCaptured(it) }
    val videoLauncher = rememberLauncherForActivityResult(CaptureVideoWithLimitContract()) { onCaptured(it) }
    // Which capture waits for the camera permission: true = video.
    var videoAfterPermission by remember { mutableStateOf(false) }

    fun launchCapture(video: Boolean) {
        val file = File(context.cacheDir, "terrain_capture_${System.currentTimeMillis()}" + if (video) ".mp4" else ".jpg")
        pending = file to (if (video) "video/mp4" else "image/jpeg")
        val uri = captureUri(context, file)
        if (video) videoLauncher.launch(uri) else photoLauncher.launch(uri)
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCapture(videoAfterPermission)
        else message = context.getString(R.string.terrain_media_camera_denied)
    }

    fun capture(video: Boolean) {
        message = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCapture(video)
        } else {
            videoAfterPermission = video
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = stringResource(R.string.terrain_media_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { capture(video = false) }, content = StationDepMultimediaBarComposables.photoButtonText)
            OutlinedButton(onClick = { capture(video = true) }, content = StationDepMultimediaBarComposables.videoButtonText)
            OutlinedButton(onClick = onRadials, content = StationDepMultimediaBarComposables.radialsButtonText)
        }
        Text(
            text = stringResource(R.string.terrain_media_status, counts.photos, counts.videos),
            style = MaterialTheme.typography.bodySmall
        )
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
    }
}

/** The camera app writes into this content URI, served by the app's FileProvider. */
private fun captureUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
