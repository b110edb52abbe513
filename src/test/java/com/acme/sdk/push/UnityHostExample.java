/*
 * Runs a sample game session from start to finish and prints what the plug-in did, instead of
 * checking it. The game's scripts schedule a push that is due at once, a repeating one that is
 * stopped straight away, and one for nine o'clock. Then Android starts the service, the clock
 * ticks once, the posted pushes and pending_event are printed, and tapping the first push prints
 * push_runner and the activity it opened. Unlike PushManagerTest's setUp, it neither deletes the
 * schedule file nor reloads it.
 */
package com.acme.sdk.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import onehundred.doors.cyberpunk.UnityPlayerActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the plug-in: plays the game's and Android's part under Robolectric and prints what the
 * plug-in did. It asserts nothing. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The game starts; its activity sets UnityPlayer.currentActivity. The device has the cache.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        new File("/data/data/" + DateTimeService.PNAME + "/cache").mkdirs();

        // The game's scripts call the plug-in.
        PushManager.StartPush(1, 0, "Cyberpunk Doors", "A new door is waiting for you");
        // StopPush(2) below removes this entry, so it never posts.
        PushManager.StartRepeatPush(2, 3600, 3600, "Daily reward", "Come back for your reward");
        // Placed at the next 9:00, which is never due during this run.
        PushManager.StartPushInTime(3, 9, "Good morning", "Nine o'clock doors");
        PushManager.StopPush(2);

        // Android runs the service that PushManager started, then the clock ticks.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + started.getComponent().getClassName());
        // The service must be run after the PushManager calls, because its intent is only queued
        // when they start it.
        Robolectric.buildService(DateTimeService.class, started).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Without idling, the tick would not reach the service's receiver and nothing would be
        // posted.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        for (StatusBarNotification n : posted) {
            // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
            // EXTRA_TEXT.
            System.out.println("Posted: id " + n.getId()
                    + ", title \"" + n.getNotification().extras.getCharSequence("android.title")
                    + "\", text \"" + n.getNotification().extras.getCharSequence("android.text") + "\"");
        }
        System.out.println("pending_event: " + app.getSharedPreferences("pending_event", Context.MODE_PRIVATE).getAll());

        // The player taps the push.
        posted[0].getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("push_runner: " + app.getSharedPreferences("push_runner", Context.MODE_PRIVATE).getAll());
        System.out.println("Activity started: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
