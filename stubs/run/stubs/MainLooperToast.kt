// Part of the phone's stand-in (runner and tests, through robolectric.properties): the compose test rule resumes
// the app's coroutines on the thread that finished their IO work, where a phone resumes them on the main thread;
// a Toast made there then takes the main looper instead of failing for want of one. It extends ShadowToast, which
// it replaces, so the toasts shown are still recorded (ShadowToast.getTextOfLatestToast).
package stubs

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
