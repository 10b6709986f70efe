/*
 * Collects file URIs from a share intent or the system document picker, reads a QR code with the
 * back camera, and passes the decoded text and the queued URIs to TransferService. Each state
 * (home, scanner, sending, done, error) clears the root FrameLayout and builds a new screen, so
 * only one screen is ever visible. Several fields carry data between steps: pendingUris lasts from
 * file selection through upload and retry, lastRaw and lastTicket hold the scanned code, and
 * pendingTicket holds a ticket while a permission dialog is open. The upload result comes back as
 * a broadcast, caught by a receiver that is registered from onCreate until onDestroy.
 */
package ru.syrelia.app

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Single activity that drives the whole flow, using request codes from the companion object to
 * tell its permission and picker results apart.
 */
class MainActivity : ComponentActivity() {

    private val scope = MainScope()

    // Ищем только QR-коды, с усиленным поиском.
    private val reader = MultiFormatReader().apply {
        // The same reader instance is reused for every frame, and only the single cameraExecutor
        // thread ever calls it.
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true))
    }

    /**
     * Every screen builder empties this container before adding a fresh column, so views from
     * different states never stack.
     */
    private lateinit var root: FrameLayout
    /**
     * Single-threaded, so camera frames are decoded one at a time. Created in onCreate and shut
     * down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null until the camera provider future resolves. stopCamera and onDestroy use safe
     * calls, so both do nothing before the first camera start.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * Makes onScanned act only once per scan. startCamera and onNewIntent reset it.
     */
    private var finished = false
    /**
     * The camera thread reads this to decide whether to decode a frame. It is cleared after the
     * first successful decode and by stopCamera.
     */
    private var scanning = false

    /**
     * Files chosen before scanning. They are kept after an error so a retry resends the same
     * queue, and only the "more files" button on the done screen clears them.
     */
    private var pendingUris: List<Uri> = emptyList()
    /**
     * A non-null value makes showError offer the retry button. "Scan again" sets it back to null.
     */
    private var lastTicket: Ticket? = null
    /**
     * Raw scanned text that is handed to TransferService. uploadAll will not start a transfer
     * while it is empty.
     */
    private var lastRaw: String = ""
    /**
     * Holds "host:port" for the first host in the ticket. explain compares its host part with the
     * phone's address to judge whether they share a subnet.
     */
    private var lastTarget: String = ""

    /**
     * Fixed palette shared by all screen builders. bgTop and bgBottom form the root gradient, and
     * accentA and accentB form the primary button gradient.
     */
    private val bgTop = Color.parseColor("#0B1220")
    private val bgBottom = Color.parseColor("#06080E")
    private val surface = Color.parseColor("#0F1626")
    private val surfaceAlt = Color.parseColor("#141F35")
    private val line = Color.parseColor("#1E2B45")
    private val textColor = Color.parseColor("#EEF2FA")
    private val muted = Color.parseColor("#8E9DB8")
    private val accentA = Color.parseColor("#6F9DFF")
    private val accentB = Color.parseColor("#7F76FF")
    private val okColor = Color.parseColor("#38D39F")

    /**
     * Turns the two transfer broadcasts into screens. If the extras are missing, the counts
     * default to 0 and 1, shown as "0 of 1". The error text is wrapped in an exception so explain
     * can classify it by message.
     */
    private val transferReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                "ru.syrelia.app.TRANSFER_DONE" ->
                    showDone(intent.getIntExtra("done", 0), intent.getIntExtra("total", 1))
                "ru.syrelia.app.TRANSFER_ERROR" ->
                    showError(explain(IllegalStateException(intent.getStringExtra("error") ?: "ошибка")))
            }
        }
    }

    /**
     * root must exist before handleIntent runs, because every screen writes into it. The executor
     * must exist before any camera start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(bgTop, bgBottom)
        )
        setContentView(root)
        cameraExecutor = Executors.newSingleThreadExecutor()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app. The
        // receiver stays registered until onDestroy, so a result sent while the app is minimized
        // still shows when the user returns.
        val f = IntentFilter().apply {
            addAction("ru.syrelia.app.TRANSFER_DONE")
            addAction("ru.syrelia.app.TRANSFER_ERROR")
        }
        ContextCompat.registerReceiver(this, transferReceiver, f,
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Разрешение на локальную сеть запрашиваем заранее, на старте.
        requestLocalNetworkUpfront()
        handleIntent(intent)
    }

    /**
     * Runs when an existing instance receives a new share. setIntent keeps getIntent current, and
     * resetting finished lets the next scan through.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        finished = false
        handleIntent(intent)
    }

    /**
     * Cancels the scope, releases the camera if it was ever bound, stops the decoding thread and
     * unregisters the transfer receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        provider?.unbindAll()
        cameraExecutor.shutdown()
        // unregisterReceiver throws if the receiver is not registered, so a failure here is
        // swallowed.
        runCatching { unregisterReceiver(transferReceiver) }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 18 dp at density 2.625 gives
     * 47.25, which becomes 47 px.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * A border is added only when strokeDp is above zero. With the defaults, the result is a flat
     * fill with rounded corners.
     */
    private fun rounded(color: Int, radiusDp: Int = 18, strokeDp: Int = 0,
                        strokeColor: Int = line): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radiusDp).toFloat()
            if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor)
        }

    private fun gradient(radiusDp: Int = 18): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(accentA, accentB))
            .apply { cornerRadius = dp(radiusDp).toFloat() }

    /**
     * Text is centred by default. showError switches its labels to START alignment afterwards.
     * Turning off font padding keeps the vertical spacing set only by the space views.
     */
    private fun label(text: String, sizeSp: Int, color: Int = textColor,
                      bold: Boolean = false): TextView =
        TextView(this).apply {
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat())
            setTextColor(color); gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
        }

    /**
     * A primary button gets white text on the accent gradient. A secondary one gets an outlined
     * surfaceAlt background.
     */
    private fun actionButton(text: String, primary: Boolean = true,
                             onClick: () -> Unit): TextView =
        TextView(this).apply {
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(if (primary) Color.WHITE else textColor)
            gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            background = if (primary) gradient() else rounded(surfaceAlt, 18, 1, line)
            setPadding(dp(22), dp(16), dp(22), dp(16)); isClickable = true
            setOnClickListener { onClick() }
        }

    /**
     * Rounded, outlined container used for the sending and error messages.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(surface, 22, 1, line)
        setPadding(dp(20), dp(20), dp(20), dp(20))
    }

    /**
     * Each screen's column fills the root and centres its children horizontally.
     */
    private fun column(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        setPadding(dp(24), dp(32), dp(24), dp(28))
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * SEND_MULTIPLE gives a list, and SEND gives a single stream cast to Uri. Any other action,
     * such as a normal launch, gives an empty list and shows the home screen. A non-empty list
     * goes straight to the camera and skips the home screen.
     */
    private fun handleIntent(intent: Intent?) {
        val uris = when (intent?.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: arrayListOf()
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
            else -> emptyList()
        }
        if (uris.isNotEmpty()) {
            pendingUris = uris
            openCamera()
            return
        }
        showHome()
    }

    /**
     * stopCamera runs first, so leaving the scanner with the close button also releases the
     * camera.
     */
    private fun showHome() {
        stopCamera()
        root.removeAllViews()
        val col = column()
        col.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher_round)
            layoutParams = LinearLayout.LayoutParams(dp(92), dp(92))
        })
        col.addView(space(20))
        col.addView(label("SyreLia", 30, textColor, true))
        col.addView(space(8))
        col.addView(label("Файлы с телефона на компьютер\nпо вашей Wi-Fi сети",
            14, muted))
        col.addView(space(36))
        col.addView(actionButton("Выбрать файлы") { pickFiles() }
            .apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) })
        col.addView(space(18))
        col.addView(label("Или «Поделиться» → SyreLia\nв любом приложении", 12, muted))
        col.addView(space(28))
        col.addView(label("бета 0.7.1", 10, Color.parseColor("#4E5B74")))
        root.addView(col)
    }

    /**
     * Zero width is fine because only the height matters inside a vertical column.
     */
    private fun space(sizeDp: Int): View =
        View(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(sizeDp))
        }

    /**
     * The system picker accepts any openable type and allows multiple selection. The result comes
     * back in onActivityResult under PICK_FILES.
     */
    private fun pickFiles() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(intent, PICK_FILES)
    }

    @Deprecated("Старый API достаточно для одной кнопки")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A multi-selection arrives in clipData, and a single pick arrives in data. Both are
        // collected into one list.
        if (requestCode == PICK_FILES && resultCode == Activity.RESULT_OK && data != null) {
            val uris = ArrayList<Uri>()
            data.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    uris.add(clip.getItemAt(i).uri)
                }
            }
            data.data?.let { uris.add(it) }
            // If the picker is cancelled or returns nothing, the current screen stays as it is.
            if (uris.isNotEmpty()) {
                pendingUris = uris
                openCamera()
            }
        }
    }

    /**
     * When the camera permission is missing, this only asks for it and returns. startCamera then
     * runs from onRequestPermissionsResult. While the start-up request is open, a second request
     * would be cancelled, so the answer to the start-up request calls this again.
     */
    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            if (!askingAtStart) requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
            return
        }
        startCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION) {
            // If the dialog is dismissed, grantResults is empty and firstOrNull gives null. That
            // counts as a denial and shows the error screen.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
            else showError("Без доступа к камере нельзя считать код с экрана компьютера")
        }
        if (requestCode == LOCAL_NETWORK_PERMISSION) {
            // Результат берём именно для локальной сети: в том же запросе
            // может быть и разрешение на уведомления.
            val lanIndex = permissions.indexOf("android.permission.ACCESS_LOCAL_NETWORK")
            if (lanIndex >= 0 || permissions.isEmpty()) {
                val granted = grantResults.getOrNull(lanIndex) == PackageManager.PERMISSION_GRANTED
                // pendingTicket is cleared before acting, so a later answer cannot repeat the
                // upload.
                val ticket = pendingTicket
                pendingTicket = null
                if (granted && ticket != null) uploadAll(ticket)
                else if (!granted) showError(
                    "Android не разрешил доступ к локальной сети.\n\n" +
                    "Откройте «Настройки → Приложения → SyreLia → Разрешения» " +
                    "и включите «Локальная сеть», затем повторите.")
            }
            if (askingAtStart) {
                askingAtStart = false
                if (pendingUris.isNotEmpty() && checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) openCamera()
            }
        }
    }

    /**
     * Views are added in order: preview, aiming frame, hint, then close button. Later views are
     * drawn on top, which keeps the overlay above the preview.
     */
    private fun startCamera() {
        root.removeAllViews()
        finished = false
        scanning = true

        val preview = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        root.addView(preview)

        // Рамка прицела.
        val frame = View(this).apply {
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(dp(2), accentA)
                cornerRadius = dp(28).toFloat()
            }
            layoutParams = FrameLayout.LayoutParams(dp(260), dp(260), Gravity.CENTER)
        }
        root.addView(frame)

        val hint = TextView(this).apply {
            text = "Наведите камеру на код в окне SyreLia"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(textColor)
            gravity = Gravity.CENTER
            background = rounded(Color.parseColor("#CC0F1626"), 16, 1, line)
            setPadding(dp(18), dp(12), dp(18), dp(12))
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(56)
            }
        }
        root.addView(hint)

        // Кнопка закрытия — возврат на главный экран.
        val close = TextView(this).apply {
            text = "✕"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(textColor)
            gravity = Gravity.CENTER
            background = rounded(Color.parseColor("#CC0F1626"), 22, 1, line)
            layoutParams = FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.TOP or Gravity.END).apply {
                topMargin = dp(20); rightMargin = dp(20)
            }
            setOnClickListener { showHome() }
        }
        root.addView(close)

        // The provider is resolved asynchronously. The listener runs on the main executor, so
        // views, provider and error screens are all handled on the UI thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val prov = future.get()
                provider = prov
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(preview.surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // Runs on cameraExecutor. scanning is set to false before posting to the UI
                // thread, so frames that follow a hit are skipped.
                analysis.setAnalyzer(cameraExecutor) { image ->
                    if (scanning) {
                        val text = decodeFrame(image)
                        if (text != null) {
                            scanning = false
                            runOnUiThread { onScanned(text) }
                        }
                    }
                    // Every frame is closed, whether or not it was decoded. Otherwise CameraX
                    // would stop delivering new frames.
                    image.close()
                }
                // Unbinding first means repeated calls to startCamera do not stack use cases on
                // the lifecycle.
                prov.unbindAll()
                prov.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase, analysis)
            } catch (e: Exception) {
                // Provider or binding failures replace the scanner with the error screen.
                showError("Камера недоступна: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Also called from showHome and showError, which may run before any camera was bound. The safe
     * call and runCatching cover that case.
     */
    private fun stopCamera() {
        scanning = false
        runCatching { provider?.unbindAll() }
    }

    /**
     * Разбираем кадр по плоскости Y (яркость). У кадра может быть построчный
     * отступ больше ширины — поэтому копируем по строкам.
     */
    private fun decodeFrame(image: ImageProxy): String? {
        // Only the first plane, the luminance, is read. Example: width 640 with rowStride 704
        // means row r starts at r*704. The loop copies 640 bytes from there and skips 64 padding
        // bytes. If a row would run past the buffer, the loop stops early and the remaining rows
        // stay zero.
        val plane = image.planes[0]
        val w = image.width
        val h = image.height
        val rowStride = plane.rowStride
        val buffer = plane.buffer
        buffer.rewind()
        val raw = ByteArray(buffer.remaining())
        buffer.get(raw)

        val luma = ByteArray(w * h)
        for (row in 0 until h) {
            val src = row * rowStride
            if (src + w > raw.size) break
            System.arraycopy(raw, src, luma, row * w, w)
        }

        // The crop covers the whole frame, and the false argument means no horizontal mirroring.
        val source = PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)
        // Сначала как есть, затем с поворотом на 90°.
        return try {
            // decodeWithState keeps the hints set when the reader was created. Plain decode would
            // replace them with none.
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: NotFoundException) {
            // Only NotFoundException triggers the rotated second try. Any other decoding exception
            // returns null right away.
            try {
                // PlanarYUVLuminanceSource cannot rotate, so the frame is turned by hand: the
                // last column becomes the first row.
                val turned = ByteArray(w * h) { luma[(it % h) * w + w - 1 - it / h] }
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(
                    PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false))))
                    .text
            } catch (e2: Exception) {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Ticket waiting for the local-network permission answer. It is set in ensureLocalNetwork and
     * taken in onRequestPermissionsResult.
     */
    private var pendingTicket: Ticket? = null

    /** True while the start-up permission request is open. */
    private var askingAtStart = false

    /**
     * The finished guard ignores any further scan result until the next startCamera or
     * onNewIntent. If parsing fails, the error screen appears and no fields are changed.
     */
    private fun onScanned(raw: String) {
        if (finished) return
        finished = true
        stopCamera()
        val ticket = try {
            Ticket.parse(raw)
        } catch (e: Exception) {
            showError("Код не подошёл: ${e.message}")
            return
        }
        lastTicket = ticket
        lastRaw = raw
        // If the ticket has no hosts, the string template writes the word null in place of the
        // host.
        lastTarget = "${ticket.hosts.firstOrNull()}:${ticket.port}"
        uploadAll(ticket)
    }

    /**
     * Начиная с SDK 37 нужно отдельное разрешение на локальную сеть.
     * Если его нет — запрашиваем и запоминаем билет до ответа.
     */
    private fun ensureLocalNetwork(ticket: Ticket): Boolean {
        if (Build.VERSION.SDK_INT < 37) return true
        val perm = "android.permission.ACCESS_LOCAL_NETWORK"
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) return true
        pendingTicket = ticket
        requestPermissions(arrayOf(perm), LOCAL_NETWORK_PERMISSION)
        return false
    }

    /**
     * Файлы выбраны ещё до сканирования, тут только отправляем очередь.
     */
    private fun uploadAll(ticket: Ticket) {
        if (!ensureLocalNetwork(ticket)) return
        root.removeAllViews()

        val col = column()
        col.addView(card().apply {
            addView(label("Отправка", 22, textColor, true))
            addView(space(6))
            addView(label("Можно свернуть приложение — передача продолжится",
                12, muted))
            addView(space(20))

            // Бегущая полоса без процента.
            val bar = ProgressBar(this@MainActivity, null,
                android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(accentA)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(6))
            }
            addView(bar)
            addView(space(14))
            addView(label("Файлов: ${pendingUris.size}", 13, muted))
        })
        root.addView(col)

        // Checked after the sending screen is built, so an empty code replaces that screen with
        // the error screen.
        if (lastRaw.isEmpty()) {
            showError("Не удалось прочитать код. Отсканируйте заново.")
            return
        }

        // Передачу ведёт фоновый сервис; результат придёт широковещательным сообщением.
        TransferService.start(this, lastRaw, pendingUris)
    }

    /**
     * Built from the counts in the TRANSFER_DONE broadcast.
     */
    private fun showDone(done: Int, total: Int) {
        root.removeAllViews()
        val col = column()
        col.addView(TextView(this).apply {
            text = "✓"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
            setTextColor(okColor)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#1A38D39F"))
                setStroke(dp(1), Color.parseColor("#3338D39F"))
            }
            layoutParams = LinearLayout.LayoutParams(dp(96), dp(96))
        })
        col.addView(space(22))
        col.addView(label("Готово", 26, textColor, true))
        col.addView(space(8))
        col.addView(label("Отправлено: $done из $total\nФайлы в папке на компьютере",
            14, muted))
        col.addView(space(30))
        col.addView(actionButton("Ещё файлы") {
            // Clearing the queue here stops the next round from resending the files that were just
            // delivered.
            pendingUris = emptyList()
            showHome()
        })
        col.addView(space(24))
        col.addView(label("бета 0.7.1", 10, Color.parseColor("#4E5B74")))
        root.addView(col)
    }

    /**
     * Переводим ошибку в понятное пользователю объяснение, что чинить,
     * с учётом того, в одной ли подсети телефон и компьютер.
     */
    private fun explain(e: Exception): String {
        val msg = e.message ?: ""
        val phone = localIpv4()
        // Before any scan, lastTarget is empty and shows as "?". The "?" checks then force the
        // different-network message.
        val pc = lastTarget.ifEmpty { "?" }
        val sameSubnet = subnetOf(phone) == subnetOf(pc.substringBefore(":"))
            && phone != "?" && pc != "?"
        val hint = "Телефон: $phone · компьютер: $pc"

        return when {
            msg.contains("сертификат", ignoreCase = true) ->
                "Компьютер ответил другим ключом, чем в QR-коде.\n\n" +
                "Обновите код и отсканируйте заново.\n\n$hint"
            msg.contains("401") || msg.contains("403") ->
                "Код на экране устарел.\n\nОтсканируйте новый QR-код."
            !sameSubnet ->
                "Телефон и компьютер в разных сетях.\n\n" +
                "Подключите телефон к той же Wi-Fi сети, что и компьютер.\n\n$hint"
            else ->
                "Компьютер не отвечает.\n\n" +
                "Проверьте, что телефон и компьютер в одной Wi-Fi сети " +
                "и приложение на компьютере открыто.\n\n$hint\n\n" +
                "Детали: $msg"
        }
    }

    /**
     * Returns the first site-local IPv4 address found on any interface that is up and not
     * loopback. It gives "?" when there is none or when the lookup throws.
     */
    private fun localIpv4(): String {
        return try {
            java.net.NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<java.net.Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }?.hostAddress ?: "?"
        } catch (e: Exception) { "?" }
    }

    private fun subnetOf(ip: String): String =
        ip.split(".").take(3).joinToString(".")

    /**
     * Stops the camera before replacing the screen, so the error view never sits over a bound
     * camera.
     */
    private fun showError(message: String) {
        stopCamera()
        root.removeAllViews()
        val col = column()
        col.addView(card().apply {
            addView(label("Не получилось", 20, textColor, true).apply {
                gravity = Gravity.START
            })
            addView(space(10))
            addView(label(message, 13, muted).apply { gravity = Gravity.START })
        })
        col.addView(space(22))
        // Повтор той же очереди — файлы всё ещё в памяти.
        lastTicket?.let { ticket ->
            if (pendingUris.isNotEmpty()) {
                col.addView(actionButton("Повторить отправку") {
                    uploadAll(ticket)
                })
                col.addView(space(12))
            }
        }
        // lastTicket is cleared but pendingUris is kept. The next successful scan sends the same
        // files. openCamera asks for the camera permission again if needed.
        col.addView(actionButton("Сканировать заново", primary = false) {
            lastTicket = null
            openCamera()
        })
        root.addView(col)
    }

    private fun human(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
        bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024))
        else -> "%.2f ГБ".format(bytes / (1024.0 * 1024 * 1024))
    }

    /**
     * Берём разрешения заранее, на старте: локальная сеть и,
     * начиная с SDK 33, уведомления.
     */
    private fun requestLocalNetworkUpfront() {
        if (Build.VERSION.SDK_INT < 37) return
        val need = mutableListOf<String>()
        val lanPerm = "android.permission.ACCESS_LOCAL_NETWORK"
        if (checkSelfPermission(lanPerm) != PackageManager.PERMISSION_GRANTED) {
            need.add(lanPerm)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notify = Manifest.permission.POST_NOTIFICATIONS
            if (checkSelfPermission(notify) != PackageManager.PERMISSION_GRANTED) {
                need.add(notify)
            }
        }
        if (need.isNotEmpty()) {
            askingAtStart = true
            requestPermissions(need.toTypedArray(), LOCAL_NETWORK_PERMISSION)
        }
    }

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult route each answer
     * to the right flow.
     */
    companion object {
        private const val PICK_FILES = 8
        private const val CAMERA_PERMISSION = 7
        private const val LOCAL_NETWORK_PERMISSION = 9
    }
}
