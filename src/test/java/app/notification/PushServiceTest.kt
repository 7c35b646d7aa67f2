/*
 * Robolectric tests for the FCM service that the manifest registers: a new token should reach
 * AppHostServer as one registration, and a data push should post a sponsored notification. Each
 * test gets its own server. Background work is awaited by polling, either on FcmPreflight's
 * inFlight flag or on the count of posted notifications. Stored state is read back from the nc_fcm
 * preferences.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import apphost.AppHostServer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests expect FcmPreflight to keep install_id and the last sent token
     * (last_preflight_tok) in this preferences file.
     */
    private val prefs = context.getSharedPreferences("nc_fcm", Context.MODE_PRIVATE)
    /**
     * This path is relative to the working directory; AppHostServer answers a GET of /app_icon.png
     * with the file of that name here.
     */
    private val images = File("src/main/res/drawable")
    private lateinit var server: AppHostServer
    private lateinit var service: FirebaseMessagingService

    @Before
    fun start() {
        // Each test gets a fresh server, and stop() in the After method must free port 443 before
        // the next test binds it again.
        server = AppHostServer(images)
        // The service that the manifest registers for FCM's messages, as Android would find it.
        val info = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0
        ).single()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.serviceInfo.name) as Class<FirebaseMessagingService>
        service = Robolectric.buildService(type).create().get()
    }

    @After
    fun stop() = server.stop()

    /**
     * Polls every 20 ms and fails with "timed out" once 10000 ms have passed; a condition that is
     * already true returns at once without sleeping.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun awaitPreflight() {
        // The field is static, hence get(null); this waits until the flag reads false.
        val inFlight = FcmPreflight::class.java.getDeclaredField("inFlight").apply { isAccessible = true }
        until { !(inFlight.get(null) as AtomicBoolean).get() }
    }

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * Idles the main looper on each poll so that posted work runs; with more than count
     * notifications it keeps waiting until the time-out.
     */
    private fun awaitNotifications(count: Int): List<Notification> {
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        until { shadowOf(Looper.getMainLooper()).idle(); manager.size() == count }
        return manager.allNotifications
    }

    @Test
    fun newTokenIsRegisteredOnceThenThrottled() {
        service.onNewToken("token-1")
        awaitPreflight()

        val registration = server.registrations.getValue(FcmPreflight.getInstallId(context))
        assertEquals("token-1", registration.getString("fcm_token"))
        assertEquals("android", registration.getString("platform"))
        assertTrue(registration.getString("device_info").startsWith("ExampleApp/"))
        assertEquals("token-1", prefs.getString("last_preflight_tok", null))

        // A repeat of the same token, a blank token and a null one must each send nothing, so the
        // count stays at the first accepted POST.
        service.onNewToken("token-1")
        service.onNewToken(" ")
        FcmPreflight.sendPreflight(context, null)
        awaitPreflight()
        assertEquals(1, server.preflights.get())
    }

    @Test
    fun failedPreflightIsNotRememberedAndIsSentAgain() {
        // With the server down the POST fails, and the token must not be stored, or the retry
        // below would be throttled.
        server.stop()
        service.onNewToken("token-2")
        awaitPreflight()
        assertNull(prefs.getString("last_preflight_tok", null))

        // A new server starts its count at zero, so 1 means exactly one resend.
        server = AppHostServer(images)
        service.onNewToken("token-2")
        awaitPreflight()
        assertEquals(1, server.preflights.get())
        assertEquals("token-2", prefs.getString("last_preflight_tok", null))
    }

    @Test
    fun installIdIsKeptAndABlankOneReplaced() {
        prefs.edit().putString("install_id", " ").commit()

        val id = FcmPreflight.getInstallId(context)
        assertNotEquals(" ", id)
        // Throws unless the new id is a UUID string.
        UUID.fromString(id)
        assertEquals(id, FcmPreflight.getInstallId(context))
    }

    @Test
    fun pushWithBannerShowsBigPicture() {
        push(
            "title" to "Sale", "body" to "Half price", "campaignId" to "c1",
            "trackUrl" to "https://app-host.example/t/c1",
            "icon" to "/app_icon.png", "image" to "https://app-host.example/app_icon.png",
        )

        // The image URL names a file the server has, so the test expects a big-picture layout on
        // nc_sponsored and a tap that opens trackUrl.
        val notification = awaitNotifications(1).single()
        assertEquals("nc_sponsored", notification.channelId)
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Được tài trợ", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals("https://app-host.example/t/c1", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun pushWithoutUsableBannerShowsBigTextWithDefaults() {
        // These are cases without a usable banner: no data, a relative image path, and a URL the
        // server answers with 404. Each keeps the default title and link.
        push()
        push("campaignId" to "relative", "image" to "/app_icon.png")
        push("campaignId" to "missing", "icon" to "/none.png", "image" to "https://app-host.example/none.png")

        val notifications = awaitNotifications(3)
        notifications.forEach {
            assertEquals(Notification.BigTextStyle::class.java.name, it.extras.getString(Notification.EXTRA_TEMPLATE))
            assertEquals("ExampleApp", it.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("https://app-host.example/app/", shadowOf(it.contentIntent).savedIntent.dataString)
        }
    }

    @Test
    fun laterPushOfACampaignReplacesTheFirst() {
        // The same campaignId twice should leave one notification holding the later title.
        push("campaignId" to "c2", "title" to "First")
        push("campaignId" to "c2", "title" to "Second")

        assertEquals("Second", awaitNotifications(1).single().extras.getString(Notification.EXTRA_TITLE))
    }
}
