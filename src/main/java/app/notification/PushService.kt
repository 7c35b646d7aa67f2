package app.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The FCM service that the manifest registers: hands new tokens and pushes on to the push jobs. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FcmPreflight.sendPreflight(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        SponsoredPush.show(this, message.data)
    }
}
