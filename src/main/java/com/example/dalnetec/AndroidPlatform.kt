/*
 * Describes the running device as "Android" followed by its SDK level.
 */
package com.example.dalnetec

import android.os.Build

class AndroidPlatform {

    val name: String = "Android ${Build.VERSION.SDK_INT}"

}
