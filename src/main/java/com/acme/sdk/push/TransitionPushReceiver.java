package com.acme.sdk.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import onehundred.doors.cyberpunk.UnityPlayerActivity;

/**
 * Handles a tap on a posted push. It stores the flag "is" and the tapped id in "push_runner"
 * preferences with two separate commits, the flag first. It then opens the game activity in a new
 * task and clears the app's notifications. A missing extra is stored as id 0.
 */
public class TransitionPushReceiver extends BroadcastReceiver {
    public TransitionPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent gameIntent = new Intent();
        gameIntent.setClass(context, UnityPlayerActivity.class);
        gameIntent.setAction(UnityPlayerActivity.class.getName());
        // NEW_TASK is required because the activity is started from a receiver context, not an
        // activity.
        gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int id_push = 0;
        try {
            id_push = intent.getIntExtra("id_push", 0);
        } catch (Throwable ignored) {}
        Log.d("Push", "SendEventPushBefore");

        try {
            context.getSharedPreferences("push_runner", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("is", true)
                    .commit();
            context.getSharedPreferences("push_runner", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("id_push", id_push)
                    .commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d("Push", "SendEventPushAfter");

        // cancelAll removes every notification this app has posted, not only the one that was
        // tapped.
        context.startActivity(gameIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
