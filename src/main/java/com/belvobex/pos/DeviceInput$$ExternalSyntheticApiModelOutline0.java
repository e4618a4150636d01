package com.belvobex.pos;

import android.app.Notification;
import android.app.NotificationChannel;

public final class DeviceInput$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String string, CharSequence charSequence, int i) {
        return new NotificationChannel(string, charSequence, i);
    }

    public static void m(PrintRelayService printRelayService, int i, Notification notification, int i2) {
        printRelayService.startForeground(i, notification, i2);
    }
}
