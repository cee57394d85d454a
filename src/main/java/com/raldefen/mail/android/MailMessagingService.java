/*
 * Turns Firebase push callbacks into notification work: new tokens go to registration, and mail
 * events or dropped pushes request an immediate sync job.
 */
package com.raldefen.mail.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class MailMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        MailNotifications.refreshToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A push counts only when its binding matches the current active binding, so pushes meant
        // for an earlier session do nothing.
        if ("new-mail".equals(data.get("event"))
            && MailNotifications.active(this, data.get("binding")))
            MailNotificationJob.request(this);
    }

    @Override
    public void onDeletedMessages() {
        MailNotificationJob.request(this);
    }
}
