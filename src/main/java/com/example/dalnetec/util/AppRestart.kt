package com.example.dalnetec.util

import android.app.Activity

/** Relance l'activité pour que tout l'écran soit reconstruit (nouvelle langue). */
object AppRestart {

    fun restart(activity: Activity) {
        // attachBaseContext runs again on the new instance and wraps it with the stored language.
        activity.recreate()
    }
}
