/*
 * Checks NotificationChannels on three points: the channel id it derives from a display name, an
 * enabled check that weighs both the app switch and channel importance, and the importance of the
 * sponsored channel.
 */
package app.notification2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @Test
    fun createChannelUsesTheDerivedId() {
        NotificationChannels.createChannel(context, "Chat Messages")

        // "Chat Messages" is expected as chat_messages_channel_id: lower case, an underscore for
        // the space, and _channel_id appended.
        val channel = manager.getNotificationChannel("chat_messages_channel_id")
        assertEquals("Chat Messages", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        assertTrue(NotificationChannels.isChannelEnabled(context, "Chat Messages"))
    }

    @Test
    fun isChannelEnabledFollowsTheAppAndTheChannel() {
        // A channel that was never made counts as enabled while the app's notifications are on.
        assertTrue(NotificationChannels.isChannelEnabled(context, "Not Made"))

        // Made directly under the id that matches "Muted", so importance NONE alone must report it
        // disabled.
        manager.createNotificationChannel(NotificationChannel("muted_channel_id", "Muted", NotificationManager.IMPORTANCE_NONE))
        assertFalse(NotificationChannels.isChannelEnabled(context, "Muted"))

        // With the app switch off, even the channel that was never made reports disabled.
        shadowOf(manager).setNotificationsEnabled(false)
        assertFalse(NotificationChannels.isChannelEnabled(context, "Not Made"))
    }

    @Test
    fun recreateChannelsMakesTheSponsoredChannel() {
        NotificationChannels.recreateChannels(context)

        // This is the same id the push tests expect the sponsored notification to use.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("nc_sponsored").importance)
    }
}
