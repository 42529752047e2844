package com.zennorex.smartblocker.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the company server's push messages and acts on them (GcmMessageHandler).
 */
public class SBMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new GcmMessageHandler(getApplicationContext(), remoteMessage.getData()).takeAction();
    }
}
