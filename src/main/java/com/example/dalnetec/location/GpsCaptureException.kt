/*
 * Wraps a GpsCaptureError so it can be thrown; the message is the enum constant's name.
 */
package com.example.dalnetec.location

class GpsCaptureException(val error: GpsCaptureError) : Exception(error.name)
