// Stand-in for the unserved androidx.core:core-location-altitude artifact (only the member GpsLocationCapture calls).
package androidx.core.location.altitude

import android.content.Context
import android.location.Location
import java.io.IOException

/**
 * The real class converts with a bundled geoid model. This stand-in has no model, so it fails the
 * way the real one does when its model cannot be loaded, and the caller keeps the ellipsoid altitude.
 */
object AltitudeConverterCompat {
    @JvmStatic
    @Throws(IOException::class)
    fun addMslAltitudeToLocation(context: Context, location: Location) {
        throw IOException("Geoid model not available")
    }
}
