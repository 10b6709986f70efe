package ru.syrelia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Foreground service that sends the queued files to the computer named in the scanned ticket,
 * off the main thread, and reports the result to MainActivity as a broadcast limited to this
 * app's package: TRANSFER_DONE with the counts, or TRANSFER_ERROR with the reason.
 */
class TransferService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Передача файлов", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Отправка файлов на компьютер")
            .build())
        val raw = intent?.getStringExtra(EXTRA_RAW).orEmpty()
        val uris = intent?.getParcelableArrayListExtra<Uri>(EXTRA_URIS) ?: arrayListOf()
        thread {
            val result = try {
                Intent("ru.syrelia.app.TRANSFER_DONE")
                    .putExtra("done", send(Ticket.parse(raw), uris)).putExtra("total", uris.size)
            } catch (e: Exception) {
                Intent("ru.syrelia.app.TRANSFER_ERROR").putExtra("error", e.message ?: e.toString())
            }
            sendBroadcast(result.setPackage(packageName))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Sends every file that can be opened to the first host that accepts a connection and returns
     * how many were received. A file that cannot be opened is skipped.
     */
    private fun send(ticket: Ticket, uris: List<Uri>): Int {
        var refused: Exception? = null
        val host = ticket.hosts.firstOrNull { host ->
            try {
                Socket().use { it.connect(InetSocketAddress(host, ticket.port), 5000) }
                true
            } catch (e: IOException) {
                refused = e
                false
            }
        } ?: throw IOException("Нет ответа от ${ticket.hosts.joinToString()} " +
            "(порт ${ticket.port}): ${refused?.message}")
        val tls = SSLContext.getInstance("TLS")
        tls.init(null, arrayOf(PinnedCertificate(ticket.cert)), null)
        val url = URL("https", host, ticket.port, "/upload")
        var done = 0
        for (uri in uris) {
            val input = runCatching { contentResolver.openInputStream(uri) }.getOrNull() ?: continue
            input.use { upload(url, tls, ticket.token, displayName(uri), it) }
            done++
        }
        return done
    }

    private fun upload(url: URL, tls: SSLContext, token: String, name: String, body: InputStream) {
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.sslSocketFactory = tls.socketFactory
            // The certificate is pinned, so the host name does not matter.
            conn.setHostnameVerifier { _, _ -> true }
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setChunkedStreamingMode(0)
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8"))
            conn.outputStream.use { body.copyTo(it) }
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
        } finally {
            conn.disconnect()
        }
    }

    private fun displayName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

    /** Trusts the computer only when its certificate's SHA-256 is the one in the ticket. */
    private class PinnedCertificate(private val sha256: String) : X509TrustManager {
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                .joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256, ignoreCase = true)) {
                throw CertificateException("Сертификат компьютера не совпадает с кодом")
            }
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("Клиентские сертификаты не принимаются")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val CHANNEL = "transfer"
        private const val EXTRA_RAW = "raw"
        private const val EXTRA_URIS = "uris"

        /** Starts the service in the foreground with the raw ticket and the queue to send. */
        fun start(context: Context, raw: String, uris: List<Uri>) {
            ContextCompat.startForegroundService(context,
                Intent(context, TransferService::class.java)
                    .putExtra(EXTRA_RAW, raw)
                    .putParcelableArrayListExtra(EXTRA_URIS, ArrayList(uris)))
        }
    }
}
