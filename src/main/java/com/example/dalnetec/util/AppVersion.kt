package com.example.dalnetec.util

import android.content.Context

/**
 * Version affichée (versionName du manifeste), "?" si elle est introuvable.
 */
fun appVersionLabel(context: Context): String =
    runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
