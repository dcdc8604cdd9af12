package com.example.dalnetec.util

import android.content.Context

/**
 * Version shown (the manifest's versionName), "?" if it cannot be found.
 */
fun appVersionLabel(context: Context): String =
    runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
