/*
 * Builds the camera request for recording a video into the Uri the caller supplies, with a length
 * cap taken from TerrainMultimediaStorage and a fixed quality extra. The result is only whether
 * the camera app returned RESULT_OK.
 */
package com.example.dalnetec.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/**
 * Alternative to TakeVideo() that passes a maximum duration (EXTRA_DURATION_LIMIT)
 * and a video quality (EXTRA_VIDEO_QUALITY) to the camera app explicitly.
 */
class CaptureVideoWithLimitContract : ActivityResultContract<Uri, Boolean>() {

    override fun createIntent(context: Context, input: Uri): Intent =
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, input)
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, TerrainMultimediaStorage.RECOMMENDED_VIDEO_DURATION_SECONDS)
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            // The camera app runs in another process, so without these grants it could not write
            // the recording into the caller's Uri.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }

    /**
     * A cancelled or failed capture gives false; the returned Intent is ignored because the video
     * is already at the input Uri.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        resultCode == Activity.RESULT_OK
}
