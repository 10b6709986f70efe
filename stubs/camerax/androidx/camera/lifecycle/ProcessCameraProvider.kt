/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which the registries
 * here do not serve: only the members MainActivity calls. The back camera is a device, so the
 * stand-in "sees" the text of the system property camera.qr as a QR code: while an ImageAnalysis
 * is bound, its analyzer gets, on its own executor, frames whose Y plane is that code drawn with
 * zxing, each row padded past the width, one after another until it is unbound. With no property
 * there are no frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

class ProcessCameraProvider private constructor() {

    @Volatile
    private var bound: List<ImageAnalysis> = emptyList()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        bound = bound + analyses
        val text = System.getProperty("camera.qr") ?: return
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
        val luma = ByteArray(STRIDE * SIZE)
        for (y in 0 until SIZE) for (x in 0 until SIZE) {
            luma[y * STRIDE + x] = if (code[x, y]) 0 else -1
        }
        analyses.forEach { feed(it, luma) }
    }

    fun unbindAll() {
        bound = emptyList()
    }

    /** Hands one frame to the analyzer; closing it asks for the next one, some 20 a second. */
    private fun feed(analysis: ImageAnalysis, luma: ByteArray) {
        runCatching {
            analysis.executor!!.execute {
                Thread.sleep(50)
                if (analysis in bound) analysis.analyzer!!.analyze(object : ImageProxy {
                    override val width = SIZE
                    override val height = SIZE
                    override val planes = arrayOf<ImageProxy.PlaneProxy>(
                        object : ImageProxy.PlaneProxy {
                            override val rowStride = STRIDE
                            override val buffer: ByteBuffer = ByteBuffer.wrap(luma.copyOf())
                        })

                    override fun close() = feed(analysis, luma)
                })
            }
        }
    }

    companion object {
        private const val SIZE = 320
        private const val STRIDE = SIZE + 64
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance); "ProcessCameraProvider" }
    }
}
