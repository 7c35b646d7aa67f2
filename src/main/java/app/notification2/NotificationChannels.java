package app.notification2;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

import compat.NotificationChannelFactory;

/**
 * Notification proxy class used to determine if notifications are allowed and create a notification channel
 * for a specified channel name.
 */
public abstract class NotificationChannels {
    /**
     * Checks if a notification should be posted. Returns false if notifications are disabled for the app or the
     * specified channel exists with no importance; a channel that does not exist yet counts as enabled.
     *
     * @param context     The context used to check for permissions and channel availability.
     * @param channelName The channel to be checked for availability.
     * @return True if the notification can be posted, False otherwise.
     */
    public static boolean isChannelEnabled(final Context context, String channelName) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // Below API 26 channels do not exist, so the app-wide check above is the only gate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        final NotificationChannel notificationChannel = NotificationManagerCompat.from(context).getNotificationChannel(channelId(channelName));

        // A channel not created yet comes back null and counts as enabled; only a channel set to
        // no importance blocks posting.
        return notificationChannel == null || notificationChannel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
    }

    private static String channelId(String channelName) {
        // Locale.ROOT keeps the id the same under any device language; only spaces are replaced,
        // so "Chat Messages" becomes "chat_messages_channel_id".
        return channelName.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
    }

    public static void createChannel(final Context context, final String channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        ChannelInitializer.initialize();
        // Uses the same derived id that isChannelEnabled looks up.
        final NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId(channelName), channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManagerCompat.from(context)
                .createNotificationChannel(notificationChannel);
    }

    /**
     * Creates the channels that the app posts to: "nc_sponsored" for sponsored pushes, with the high importance
     * that their PRIORITY_HIGH asks for. Creating an existing channel again is harmless.
     */
    public static void recreateChannels(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        ChannelInitializer.initialize();
        final NotificationChannel sponsored = NotificationChannelFactory.create("nc_sponsored", "Sponsored", android.app.NotificationManager.IMPORTANCE_HIGH);
        NotificationManagerCompat.from(context)
                .createNotificationChannel(sponsored);
    }
}
