/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), which the registries here do not
 * serve: only the members MainActivity calls. The stand-in camera has no picture to show, so the
 * view stays empty.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
