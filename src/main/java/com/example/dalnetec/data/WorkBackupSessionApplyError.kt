/*
 * Failure reasons for applying a backup's session state.
 */
package com.example.dalnetec.data

enum class WorkBackupSessionApplyError {
    INVALID_FORMAT,
    UNSUPPORTED_VERSION,
    IO_ERROR,
}
