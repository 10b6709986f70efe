package ru.syrelia.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.camera.view.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScannerTest : CameraTest() {
    /**
     * A minimal well-formed ticket; nothing connects to it.
     */
    private val ticket = """{"hosts":["127.0.0.1"],"port":9,"token":"t","cert":"00"}"""
    /** zxing finds this code only in the turned frame. */
    private val turnedOnly = """{"hosts":["127.0.0.1"],"port":9,"token":"ttttttttt","cert":"${"0".repeat(44)}"}"""
    private val a = Uri.parse("content://docs/a")
    private val b = Uri.parse("content://docs/b")

    @Test
    fun pickerQueuesChosenFiles() {
        System.setProperty("camera.qr", ticket)
        val activity = launch(Intent(Intent.ACTION_MAIN))
        click(activity, "Выбрать файлы")
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertEquals("*/*", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // A cancelled picker leaves the home screen as it was.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertTrue(texts(activity).contains("Выбрать файлы"))
        // Two picked items in clipData are queued in their order.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        assertEquals(listOf(a, b), started().uris())
        // A single picked URI in data queues only that URI, not the earlier two.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(b))
        assertEquals(listOf(b), started().uris())
    }

    @Test
    fun sharedFilesGoStraightToScanner() {
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            // The manifest offers exactly one activity for each share action, checked with a PDF
            // type.
            assertEquals(action, 1, app.packageManager.queryIntentActivities(
                Intent(action).setType("application/pdf"), 0).size)
        }
        System.setProperty("camera.qr", ticket)
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a)).setup()
        assertEquals(listOf(a), started().uris())
        // A share arriving at the running activity starts a new transfer with only its own URIs.
        controller.newIntent(share(a, b))
        assertEquals(listOf(a, b), started().uris())
    }

    @Test
    fun cameraPermissionIsAskedFor() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val activity = launch(share(a))
        assertEquals(listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // No answers means the dialog is dismissed, which leads to the no-camera message and a
        // rescan button.
        answer(activity)
        assertTrue(texts(activity).containsAll(listOf(
            "Без доступа к камере нельзя считать код с экрана компьютера", "Сканировать заново")))
        click(activity, "Сканировать заново")
        // Once the camera is allowed, the scanner shows a single PreviewView.
        answer(activity, true)
        assertEquals(1, views<PreviewView>(activity).size)
    }

    @Test
    fun scannerSendsTheFirstTicketItSeesOnce() {
        val activity = launch(share(a, b))
        assertEquals(1, views<PreviewView>(activity).size)
        assertTrue(texts(activity).containsAll(listOf("Наведите камеру на код в окне SyreLia", "✕")))
        click(activity, "✕")
        assertTrue(texts(activity).contains("Выбрать файлы"))

        System.setProperty("camera.qr", turnedOnly)
        click(activity, "Выбрать файлы")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(a))
        val sent = started()
        assertEquals(turnedOnly, sent.getStringExtra("raw"))
        assertEquals(listOf(a), sent.uris())
        assertTrue(texts(activity).containsAll(listOf("Отправка", "Файлов: 1")))
        Thread.sleep(300)
        shadowOf(activity.mainLooper).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun codeThatIsNoTicketIsRefused() {
        // Text that is not ticket JSON makes Ticket.parse fail, which shows the refusal and no
        // retry button.
        System.setProperty("camera.qr", "hello")
        val activity = launch(share(a))
        shown(activity, "Код не подошёл: ")
        assertFalse(texts(activity).contains("Повторить отправку"))
        System.setProperty("camera.qr", ticket)
        click(activity, "Сканировать заново")
        assertEquals(listOf(a), started().uris())
    }

    @Test
    fun localNetworkPermissionFromSdk37() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static that later tests share, so the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            val lan = "android.permission.ACCESS_LOCAL_NETWORK"
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val asked = { shadowOf(activity).lastRequestedPermission.requestedPermissions.toList() }
            // A plain launch asks for the local network and notifications together; the answer
            // below denies the first and allows the second.
            assertEquals(listOf(lan, Manifest.permission.POST_NOTIFICATIONS), asked())
            answer(activity, false, true)
            shown(activity, "Android не разрешил доступ к локальной сети.")

            System.setProperty("camera.qr", ticket)
            controller.newIntent(share(a))
            // The share waits for a new request for the local network alone, and no transfer
            // starts before it is allowed.
            idleUntil { asked().takeIf { it == listOf(lan) } }
            assertNull(shadowOf(app).nextStartedService)
            answer(activity, true)
            assertEquals(listOf(a), started().uris())

            // A share as the first start asks for the camera only once that request is answered.
            shadowOf(app).denyPermissions(lan, Manifest.permission.CAMERA)
            val first = launch(share(b))
            assertEquals(listOf(lan), shadowOf(first).lastRequestedPermission.requestedPermissions.toList())
            // The first answer allows the local network; the camera request that follows is
            // allowed by the second.
            answer(first, true)
            answer(first, true)
            assertEquals(listOf(b), started().uris())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
