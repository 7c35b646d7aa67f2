/*
 * Registers the device's push token with a server, skipping an unchanged token for ten minutes
 * after a success and letting at most one post be queued or running at a time. sendPreflight gets
 * a persisted install id and checks the last successful token and time stored in the nc_fcm
 * preferences. It then claims the inFlight flag and hands the work to postPreflight on the single
 * worker thread. postPreflight posts a JSON body and, only on a 2xx reply, records the token and
 * time that later calls compare against. The flag is released in a finally block, so any outcome
 * lets the next call proceed.
 */
package app.notification

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gửi FCM token của device cho server.
 *
 * Body JSON: { fcm_token, install_id, platform:"android", device_info }
 *
 * Best-effort: lỗi mạng/timeout chỉ log. Cùng token thì không gửi lại trong 10 phút.
 */
object FcmPreflight {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by sendPreflight before queuing a post and cleared when postPreflight ends; while it is
     * set, further calls return without queuing anything.
     */
    private val inFlight = AtomicBoolean(false)

    /** install_id: UUID tạo lần đầu, lưu trong SharedPreferences. */
    @JvmStatic
    fun getInstallId(context: Context): String {
        val prefs = context.getSharedPreferences("nc_fcm", Context.MODE_PRIVATE)
        val existing = prefs.getString("install_id", null)
        // A blank stored value counts as missing and is overwritten with a fresh random id.
        if (!existing.isNullOrBlank()) return existing
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("install_id", id).apply()
        return id
    }

    /** Đăng ký token (no-op nếu token rỗng). An toàn gọi từ bất kỳ thread. */
    @JvmStatic
    fun sendPreflight(context: Context, token: String?) {
        val tok = token ?: return
        if (tok.isBlank()) return
        val app = context.applicationContext
        val installId = getInstallId(app)

        val prefs = app.getSharedPreferences("nc_fcm", Context.MODE_PRIVATE)
        val lastTok = prefs.getString("last_preflight_tok", null)
        // The throttle applies only when the token equals the last successful one and no post is
        // running. For example, the same token sent 300000 ms after the last 2xx returns here,
        // while at 660000 ms it is posted again.
        if (tok == lastTok && !inFlight.get()) {
            val lastAt = prefs.getLong("last_preflight_at", 0L)
            if (System.currentTimeMillis() - lastAt < 600000L) return
        }
        // The compare-and-set claims the slot atomically, so two threads that pass the throttle
        // check together still queue only one post.
        if (!inFlight.compareAndSet(false, true)) return  // đã có request đang chạy

        // The preferences object is captured so that the worker can record the result without
        // needing a Context.
        executor.execute { postPreflight(tok, installId, prefs) }
    }

    private fun postPreflight(
        token: String,
        installId: String,
        prefs: SharedPreferences,
    ) {
        var conn: HttpURLConnection? = null
        try {
            // device_info is cut to 200 characters after formatting, which bounds the length
            // however long the model or release strings are.
            val body = JSONObject()
                .put("fcm_token", token)
                .put("install_id", installId)
                .put("platform", "android")
                .put("device_info", "ExampleApp/${Build.MODEL}/${Build.VERSION.RELEASE}".take(200))
                .toString()

            conn = (URL("https://app-host.example/api/push/fcm-preflight").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // Closing the writer through use flushes the body before responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }

            val status = conn.responseCode
            // The reply body is read only for logging; any failure here falls back to an empty
            // string and does not change the outcome.
            val responseText = try {
                // errorStream may be null on a non-2xx reply, and the null-safe read turns that
                // into an empty string.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                stream?.let { s ->
                    BufferedReader(InputStreamReader(s, Charsets.UTF_8), 8192).readText()
                }
                    .orEmpty()
            } catch (ignored: Exception) { "" }

            if (status in 200..299) {
                // 2xx: ghi nhớ token + thời điểm để throttle.
                prefs.edit()
                    .putString("last_preflight_tok", token)
                    .putLong("last_preflight_at", System.currentTimeMillis())
                    .apply()
                // Only the first 12 characters of the install id reach the log.
                Log.i("NcFcmPreflight", "preflight ok install=${installId.take(12)} http=$status")
            } else {
                // Lỗi HTTP: không ghi nhớ, lần gọi sau sẽ gửi lại.
                Log.w("NcFcmPreflight", "preflight http=$status body=${responseText.take(160)}")
            }
        } catch (e: Exception) {
            // Lỗi mạng/timeout: best-effort, chỉ log.
            Log.w("NcFcmPreflight", "preflight failed: ${e.message}")
        } finally {
            conn?.disconnect()
            // This runs on every path, including exceptions; without it inFlight would stay set
            // and later calls would never post again.
            inFlight.set(false)
        }
    }
}
