package app.notification2;

/**
 * Runs before a notification channel is created. Nothing needs setting up yet.
 */
public final class ChannelInitializer {
    private ChannelInitializer() {
    }

    public static void initialize() {
    }
}
