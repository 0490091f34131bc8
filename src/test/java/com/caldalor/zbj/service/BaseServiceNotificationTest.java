/*
 * Creates a notification channel with BaseService, posts one notification on it, and reads both
 * back from the NotificationManager shadow.
 */
package com.caldalor.zbj.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceNotificationTest {

    @Test
    public void notificationIsPostedOnItsChannel() {
        Context context = RuntimeEnvironment.getApplication();
        BaseService service = new BaseService();
        // The channel must exist before posting on it, since Android 8 and later drop a
        // notification whose channel is missing.
        service.createNotificationChannel(context, "permission");
        service.sendNotification(context, "permission", "权限提醒", "请开启麦克风权限");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is "permission", but its visible name is fixed as "Permission Request".
        assertEquals("Permission Request", manager.getNotificationChannel("permission").getName());
        // The notification is looked up by id 1, which is the id sendNotification posts it under.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("permission", notification.getChannelId());
        assertEquals("权限提醒", shadowOf(notification).getContentTitle());
        assertEquals("请开启麦克风权限", shadowOf(notification).getContentText());
    }
}
