/*
 * Builds a greeting string that names the Android platform version.
 */
package com.example.dalnetec

class Greeting {

    private val platform: AndroidPlatform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
