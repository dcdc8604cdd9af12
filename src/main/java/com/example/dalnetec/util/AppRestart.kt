package com.example.dalnetec.util

import android.app.Activity

/** Restarts the activity so the whole screen is rebuilt (new language). */
object AppRestart {

    fun restart(activity: Activity) {
        // attachBaseContext runs again on the new instance and wraps it with the stored language.
        activity.recreate()
    }
}
