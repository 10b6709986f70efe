package ru.syrelia.app

import android.content.Intent
import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sends through MainActivity and TransferService to the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class TransferTest : CameraTest() {
    companion object {
        /**
         * Receiver keeps only the base name, so arrived() finds a file by the last path segment of
         * its URI.
         */
        private val inbox = Files.createTempDirectory("inbox").toFile()
        private lateinit var receiver: Process
        private lateinit var ticket: String

        @BeforeClass @JvmStatic
        fun startReceiver() {
            // Runs Receiver.java as a single-file source program on the test's own JDK.
            receiver = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "stubs/receiver/Receiver.java", inbox.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Blocks until Receiver prints its one-line ticket, which happens only after its
            // server has started.
            ticket = receiver.inputStream.bufferedReader().readLine()
        }

        @AfterClass @JvmStatic
        fun stopReceiver() = receiver.destroy()
    }

    private val dir = Files.createTempDirectory("phone").toFile()
    private val a = file("отчёт 1.txt", "первый файл")
    private val b = file("b.bin", "second")

    private fun file(name: String, text: String) = Uri.fromFile(File(dir, name).apply { writeText(text) })

    /**
     * For example, ticket("token", "0") keeps hosts, port and cert but makes the receiver answer
     * 401.
     */
    private fun ticket(key: String, value: Any) = JSONObject(ticket).put(key, value).toString()

    /** Scans [raw] with [uris] queued, then runs the service that the app started, as the host does. */
    private fun send(raw: String, vararg uris: Uri): MainActivity {
        System.setProperty("camera.qr", raw)
        val activity = launch(share(*uris))
        host(started())
        return activity
    }

    private fun host(start: Intent) {
        // started() only gives the recorded intent, so this creates the service and delivers it
        // with startId 1; the upload then runs on the service's own thread.
        Robolectric.buildService(TransferService::class.java, start).create().startCommand(0, 1)
    }

    private fun arrived(uri: Uri) = assertArrayEquals(File(uri.path!!).readBytes(),
        File(inbox, uri.lastPathSegment!!).readBytes())

    @Test
    fun filesArriveAndMoreFilesEmptiesQueue() {
        val activity = send(ticket, a, b)
        shown(activity, "Отправлено: 2 из 2")
        arrived(a)
        arrived(b)
        click(activity, "Ещё файлы")
        assertTrue(texts(activity).contains("Выбрать файлы"))
        // An error broadcast after "Ещё файлы" finds an empty queue, so no retry button is
        // offered.
        app.sendBroadcast(Intent("ru.syrelia.app.TRANSFER_ERROR").setPackage(app.packageName))
        shown(activity, "Не получилось")
        assertFalse(texts(activity).contains("Повторить отправку"))
    }

    @Test
    fun wrongTokenIsAnExpiredCodeAndCanBeRetried() {
        val raw = ticket("token", "0")
        // The 401 becomes IOException("HTTP 401") in upload, which is reported as TRANSFER_ERROR.
        val activity = send(raw, a)
        shown(activity, "Код на экране устарел.")
        click(activity, "Повторить отправку")
        val again = started()
        assertEquals(raw, again.getStringExtra("raw"))
        assertEquals(listOf(a), again.uris())
        host(again)
        shown(activity, "Код на экране устарел.")
        click(activity, "Сканировать заново")
        assertEquals(listOf(a), started().uris())
    }

    @Test
    fun resultShowsAfterTheAppWasMinimized() {
        System.setProperty("camera.qr", ticket)
        val controller = Robolectric.buildActivity(MainActivity::class.java, share(a)).setup()
        val start = started()
        // The activity is stopped before the service runs, so the result broadcast arrives while
        // it is in the background.
        controller.pause().stop()
        host(start)
        idleUntil { shadowOf(app).broadcastIntents.firstOrNull() }
        controller.restart().resume()
        shown(controller.get(), "Отправлено: 1 из 1")
    }

    @Test
    fun otherCertificateIsAnotherKey() {
        // Sixty-four zero digits is a well-formed SHA-256 that differs from the receiver's, so
        // PinnedCertificate refuses the handshake before any byte is saved.
        val activity = send(ticket("cert", "00".repeat(32)), a)
        shown(activity, "Компьютер ответил другим ключом, чем в QR-коде.")
        assertFalse(File(inbox, a.lastPathSegment!!).exists())
    }

    @Test
    fun deadHostAndMissingFileAreSkipped() {
        val hosts = JSONObject(ticket).getJSONArray("hosts")
        val missing = Uri.fromFile(File(dir, "gone.txt"))
        val activity = send(ticket("hosts", JSONArray().put("127.0.0.2").put(hosts[0])), missing, b)
        shown(activity, "Отправлено: 1 из 2")
        arrived(b)
    }

    @Test
    fun noHostAnswering() {
        val activity = send(ticket("hosts", JSONArray().put("127.0.0.2")), a)
        // The IOException from send names every host tried, and that message appears on screen.
        assertTrue(shown(activity, "Телефон и компьютер в разных сетях.").contains("127.0.0.2"))
    }
}
