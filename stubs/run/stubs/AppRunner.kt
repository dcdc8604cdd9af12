// The phone's stand-in for a run by hand (not a test): starts the real MainActivity under Robolectric and plays
// a steps file, one step a line (README lists them). After each step it prints the texts on screen and the
// intents the app started; at the end, where the app wrote its files. Run through the README's start command.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.dalnetec.MainActivity
import com.example.dalnetec.data.SurveyFieldDeviceKind
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Dispatches each step on its first word, then answers what the app started, idles 300 ms and
 * prints the screen: plain texts, editable values in brackets, descriptions in angle brackets, and
 * any toast whose text differs from the last one printed. A file or capture named by a step stays
 * chosen for every later chooser or camera request until another replaces it. The allow or deny
 * flag also decides how each new permission request is answered. Activities started for a result
 * with no matching file come back cancelled. With an empty steps property the run only saves a
 * home screenshot; output goes under run.out, else target/run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi", shadows = [DeviceStandIn.Rfcomm::class])
class AppRunner {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val out = File(System.getProperty("run.out") ?: "target/run").apply { mkdirs() }
    private var nextFile: File? = null
    private var nextCapture: File? = null
    private var denied = false
    private var answeredPermission: Any? = null
    private var lastToast: String? = null

    init {
        // Robolectric issue 8460: wider than 320dp, a dialog holding a text field never gets idle; -Drun.qualifiers=+w320dp works round it.
        System.getProperty("run.qualifiers")?.let { org.robolectric.RuntimeEnvironment.setQualifiers(it) }
        System.setProperty("media.root", File(out, "media").absolutePath)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        grantAll()
    }

    @Test
    fun run() {
        idle(3000)
        val steps = System.getProperty("steps").orEmpty().let { if (it.isBlank()) emptyList() else File(it).readLines() }
        println("== start")
        printScreen()
        if (steps.isEmpty()) screenshot("home")
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("== $line")
            step(line)
            answerStartedActivities()
            idle(300)
            printScreen()
        }
        println("== files written")
        val app = rule.activity.application
        listOf(app.filesDir, app.cacheDir, app.getExternalFilesDir(null)!!, File(out, "media")).forEach { dir ->
            dir.walkTopDown().filter { it.isFile }.forEach { println("${it.path} (${it.length()} bytes)") }
        }
    }

    private fun step(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val numbers by lazy { rest.split(Regex("\\s+")).map { it.toFloat() } }
        when (word) {
            "tap" -> node(rest).performClick()
            "type" -> rule.onAllNodes(hasSetTextAction() and hasText(rest.substringBefore(" = "), substring = true))[0]
                .performTextReplacement(rest.substringAfter(" = "))
            "tapxy" -> rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(numbers[0], numbers[1])) }
            // Held down while the main looper runs past the long-press timeout (views' GestureDetector needs it).
            "long" -> rule.onAllNodes(isRoot())[0].let { root ->
                root.performTouchInput { down(Offset(numbers[0], numbers[1])) }
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100L))
                root.performTouchInput { move(android.view.ViewConfiguration.getLongPressTimeout() + 100L); up() }
            }
            "drag" -> rule.onAllNodes(isRoot())[0].performTouchInput {
                down(Offset(numbers[0], numbers[1]))
                for (i in 2 until numbers.size step 2) {
                    moveTo(Offset(numbers[i], numbers[i + 1]))
                }
                up()
            }
            "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> idle(rest.toLongOrNull() ?: 1000)
            "file" -> nextFile = File(rest)
            "capture" -> nextCapture = File(rest)
            "deny" -> { denied = true; shadowOf(rule.activity.application).denyPermissions(*PERMISSIONS) }
            "allow" -> { denied = false; grantAll() }
            "gps" -> {
                val manager = rule.activity.getSystemService(LocationManager::class.java)
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = numbers[0].toDouble(); longitude = numbers[1].toDouble()
                    altitude = numbers[2].toDouble(); accuracy = numbers[3]
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                })
            }
            "shot" -> screenshot(rest)
            "device" -> DeviceStandIn.inRange(rule.activity.application, SurveyFieldDeviceKind.valueOf(rest.substringBefore(' ')),
                rest.substringAfter(' ').substringBeforeLast(' ').trim(), rest.substringAfterLast(' '))
            "measure" -> rest.split(Regex("\\s+")).map { it.toDouble() }.let { DeviceStandIn.measure(DeviceStandIn.Shot(it[0], it[1], it[2], it[3])) }
            else -> error("unknown step: $line")
        }
    }

    /** A node showing this text or description: exact first, else a part of its text. */
    private fun node(text: String) =
        rule.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).let { exact ->
            if (exact.fetchSemanticsNodes().isNotEmpty()) exact[0]
            else rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)[0]
        }

    /** Answers the file chooser, the camera and permission requests the app started; prints the other intents. */
    private fun answerStartedActivities() {
        val activity = rule.activity
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== answeredPermission }?.let { request ->
            answeredPermission = request
            val result = if (denied) -1 else 0
            rule.runOnUiThread {
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            }
            println("permission ${request.requestedPermissions.joinToString()} -> ${if (denied) "denied" else "allowed"}")
        }
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            val intent = started.intent
            println("intent ${describe(intent)}")
            val reply: Intent? = when (intent.action) {
                Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> nextFile?.let { Intent().setData(Uri.fromFile(resolve(it).absoluteFile)) }
                MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE -> nextCapture?.let { file ->
                    val target = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                    activity.contentResolver.openOutputStream(target)!!.use { file.inputStream().copyTo(it) }
                    Intent().setData(target)
                }
                else -> null
            }
            rule.runOnUiThread { shadow.receiveResult(intent, if (reply != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, reply) }
        }
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            println("intent ${describe(started)}")
        }
    }

    /** A name with `*` stands for the newest file it matches (exports carry a time stamp); a folder not found here is taken under the run's output. */
    private fun resolve(given: File): File {
        val file = if (given.isAbsolute || given.parentFile?.isDirectory != false) given else File(out, given.path)
        if ('*' !in file.name) return file
        val pattern = Regex(file.name.split('*').joinToString(".*") { Regex.escape(it) })
        return file.parentFile.listFiles { f -> pattern.matches(f.name) }.orEmpty().maxByOrNull { it.lastModified() } ?: file
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        val extras = intent.extras?.keySet()?.filter { it != Intent.EXTRA_INTENT }?.joinToString { "$it=${intent.extras?.get(it)}" }
        return "${intent.action} type=${intent.type} data=${intent.data} extras={$extras}" + (inner?.let { " -> " + describe(it) } ?: "")
    }

    private fun printScreen() {
        org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add("[${it.text}]") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts.add("<$it>") }
                node.children.forEach(::walk)
            }
            walk(root)
            println(texts.joinToString(" | "))
        }
    }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${file.absolutePath}")
    }

    /** Lets the main looper and the app's background work run for about this long. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(50)
            rule.waitForIdle()
        } while (System.currentTimeMillis() < end)
    }

    private fun grantAll() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(*PERMISSIONS)

    private companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
        )
    }
}
