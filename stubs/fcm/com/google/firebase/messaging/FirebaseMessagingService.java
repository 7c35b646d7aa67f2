// Stand-in for the FCM SDK's FirebaseMessagingService, which cannot run here (see README): a plain
// Service with the two callbacks that FCM calls with a new token and with a received message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
