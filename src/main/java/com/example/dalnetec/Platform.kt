/*
 * Factory returning a new AndroidPlatform on every call.
 */
package com.example.dalnetec

fun getPlatform() = AndroidPlatform()
