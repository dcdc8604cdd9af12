/*
 * The three ways a GPS capture can fail.
 */
package com.example.dalnetec.location

enum class GpsCaptureError {
    PermissionDenied,
    ProviderDisabled,
    NoFix,
}
