/*
 * Gives the Unity side static calls that schedule or cancel pushes by id. Each call first starts
 * DateTimeService through the current Unity activity's application context, so the clock receiver
 * is registered. It then changes the shared static queue. Delays and periods are given in seconds
 * and stored in milliseconds.
 */
package com.acme.sdk.push;

import android.content.Intent;
import android.util.Log;

import com.inappertising.ads.utils.D;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PushManager {

    private static final String Tag = "PushManager";

    /**
     * An id that is not queued leaves everything unchanged; a notification already shown stays
     * visible.
     */
    public static void StopPush(int id) {
        UnityPlayer.currentActivity.getApplicationContext().startService(new Intent(UnityPlayer.currentActivity.getApplicationContext(), DateTimeService.class));
        DateTimeService.path = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().getPath();
        DateTimeService.delInfoSet(id);
    }

    public static void StartPush(int id, long delay, String title, String description) {
        D.a(Tag, "StartPush: " + id);
        UnityPlayer.currentActivity.getApplicationContext().startService(new Intent(UnityPlayer.currentActivity.getApplicationContext(), DateTimeService.class));
        DateTimeService.path = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().getPath();
        // One-shot push: countLeft 1 and no interval. Example: delay 30 is due 30,000 ms from now.
        DateTimeService.addInfoSet(new PushInfo(
                (new Date()).getTime() + 1000 * delay,
                id,
                title,
                description,
                "notify_icon",
                "app_icon",
                1,
                0));
        Log.e(Tag, "Send push mother fucker");
    }

    public static void StartRepeatPush(int id, long delay, long period, String title, String description) {
        D.a(Tag, "StartRepeatPush: " + id);
        UnityPlayer.currentActivity.getApplicationContext().startService(new Intent(UnityPlayer.currentActivity.getApplicationContext(), DateTimeService.class));
        DateTimeService.path = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().getPath();
        // countLeft 0 makes it repeat without end, first after delay seconds and then every period
        // seconds.
        DateTimeService.addInfoSet(new PushInfo(
                (new Date()).getTime() + delay * 1000,
                id,
                title,
                description,
                "notify_icon",
                "app_icon",
                0,
                period * 1000));
    }

    public static void StartPushInTime(int id, int hourOfDay, String title, String description) {
        D.a(Tag, "StartPushInTime: " + id);
        GregorianCalendar gc = new GregorianCalendar();
        // Seconds until the next hourOfDay:00:00. Example: at 14:25:10 with hour 9,
        // ((9-14)*60-25)*60-10 = -19510, plus 86400 gives 66890, which is 18h34m50s.
        long time = (((hourOfDay - gc.get(Calendar.HOUR_OF_DAY))*60 - gc.get(Calendar.MINUTE))*60 - gc.get(Calendar.SECOND));
        // A negative result means that hour has passed today, so one day is added; zero means due
        // now.
        if (time < 0)
            time += 24 * 60 * 60;

        Log.d(Tag, "" + time);

        UnityPlayer.currentActivity.getApplicationContext().startService(new Intent(UnityPlayer.currentActivity.getApplicationContext(), DateTimeService.class));
        DateTimeService.path = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().getPath();
        DateTimeService.addInfoSet(new PushInfo(
                (new Date()).getTime() + time * 1000,
                id,
                title,
                description,
                "notify_icon",
                "app_icon",
                1,
                0));
    }
}
