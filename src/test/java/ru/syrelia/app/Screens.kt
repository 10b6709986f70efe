package ru.syrelia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tests that open the scanner: the camera is allowed, and released with its setting afterwards. */
abstract class CameraTest {
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun releaseCamera() {
        System.clearProperty("camera.qr")
        ProcessCameraProvider.getInstance(app).get().unbindAll()
    }
}

/** Every view of the activity's window, depth first. */
fun all(activity: Activity): List<View> {
    fun walk(v: View): List<View> = listOf(v) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
    return walk(activity.window.decorView)
}

inline fun <reified T : View> views(activity: Activity) = all(activity).filterIsInstance<T>()

fun texts(activity: Activity) = views<TextView>(activity).map { it.text.toString() }

/** Clicks the text view that reads exactly [text]. */
fun click(activity: Activity, text: String) {
    views<TextView>(activity).single { it.text.toString() == text }.performClick()
}

/** Runs the main looper until [found] gives a value, while camera and network threads work. */
fun <T> idleUntil(found: () -> T?): T {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        found()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** The text on screen that starts with [prefix], once it shows. */
fun shown(activity: Activity, prefix: String) = idleUntil { texts(activity).firstOrNull { it.startsWith(prefix) } }

/** The next TransferService start that the app asked the system for. */
fun started(): Intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }

fun Intent.uris(): List<Uri> = getParcelableArrayListExtra<Uri>("uris")!!

fun share(vararg uris: Uri): Intent =
    Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))

fun launch(intent: Intent): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/**
 * Answers the activity's open permission dialog as the system does: each permission allowed or
 * not, in the order asked; with no answers the dialog is dismissed.
 */
fun answer(activity: Activity, vararg allowed: Boolean) {
    val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
    val names = if (allowed.isEmpty()) emptyArray() else asked
    names.filterIndexed { i, _ -> allowed[i] }
        .forEach { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(it) }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
        Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) {
                if (allowed[it]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }))
}
