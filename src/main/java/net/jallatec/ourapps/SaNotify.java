package net.jallatec.ourapps;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Makes the app ready to show its maker's notifications: creates their channel and, on
 * Android 13 and later, asks for the notification permission once.
 */
public final class SaNotify {

    private SaNotify() {}

    static final String CHANNEL = "ourapps_notify";
    private static final String PREFS = "ourapps_notify";
    private static final int REQUEST = 7301;

    public static void start(Activity activity) {
        // Channels exist from Android 8; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                "খবর ও ঘোষণা", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("নতুন সংস্করণ, নতুন অ্যাপ ও জরুরি ঘোষণা");
            activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Asked once only: a refusal is not repeated at every start.
            if (prefs.getBoolean("asked", false)) return;
            prefs.edit().putBoolean("asked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST);
        }
    }
}
