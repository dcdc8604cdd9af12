/*
 * Copies the app's file log to public storage and reports the result to the user in a long toast.
 */
package com.example.dalnetec.ui.device

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.example.dalnetec.R
import com.example.dalnetec.util.AppFileLog

internal suspend fun shareDeviceLinkLog(context: Context, resources: Resources) {
    try {
        // On success, the value returned by publishToPublicStorage is formatted into the success
        // message.
        val out = AppFileLog.publishToPublicStorage(context)
        Toast.makeText(
            context,
            resources.getString(R.string.device_link_log_publish_ok, out),
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: Exception) {
        // Any Exception from publishing ends up here; a null message is shown as an empty string.
        Toast.makeText(
            context,
            resources.getString(R.string.device_link_log_publish_fail, e.message ?: ""),
            Toast.LENGTH_LONG,
        ).show()
    }
}
