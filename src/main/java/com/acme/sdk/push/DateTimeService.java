/*
 * Keeps a file-backed queue of scheduled notifications and posts each one when it falls due. The
 * queue is static state shared by the static add and delete methods and the receiver: a TreeSet
 * ordered earliest first, plus an index by id. Every entry point loads both from the cache file
 * when they are still null, and every change rewrites the whole file. Once started, the service
 * listens for clock broadcasts; on each one the earliest entry, if due, is shown, counted in
 * shared preferences, and then dropped or moved forward by its repeat interval.
 */
package com.acme.sdk.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DateTimeService extends Service {

    public static String PNAME = "onehundred.doors.cyberpunk";
    /**
     * Built once at class initialisation, so assigning PNAME later does not change this value; the
     * notification tap action is "android.intent." plus this string.
     */
    public static String PUSH_INTENT = "OPEN_PUSH_" + PNAME;
    public static String path = "";

    /**
     * Ordered by PushInfo.compareTo, earliest time first and ties broken by id; the receiver only
     * ever looks at the first element.
     */
    private static Set<PushInfo> pushInfoSet;
    /**
     * Holds the same objects as pushInfoSet so an entry can be found by id alone; the two must
     * always be changed together.
     */
    private static Map<Integer, PushInfo> IDintoObj;

    // Registered once per service instance and unregistered in onDestroy.
    private DateTimePushReceiver receiver;

    public static final Map<Integer, String> mapID = new HashMap<Integer, String>();

    static {
        mapID.put(220, "2day");
        mapID.put(221, "3day");
        mapID.put(222, "7day");
        mapID.put(225, "base");
        mapID.put(226, "box");
        mapID.put(227, "fogotBox");
    }

    public static void addInfoSet(PushInfo pushInfo) {
        if (pushInfoSet == null) loadSetFromFile();
        // A second add with an id already queued is ignored: the existing entry stays and nothing
        // is written.
        if (!IDintoObj.containsKey(pushInfo.id)) {
            IDintoObj.put(pushInfo.id, pushInfo);
            pushInfoSet.add(pushInfo);
            writeSetInFile(0);
        }
    }

    public static void delInfoSet(int id) {
        if (pushInfoSet == null) loadSetFromFile();
        if (IDintoObj.containsKey(id)) {
            // TreeSet.remove finds the entry through compareTo, so this only works if the stored
            // object's time has not changed since it was added.
            pushInfoSet.remove(IDintoObj.get(id));
            IDintoObj.remove(id);
            writeSetInFile(0);
        }
    }

    // On failure the write is retried up to counter more times.
    private static void writeSetInFile(int counter) {

        // The layout is a count line, then eight lines per entry in a fixed order; loadSetFromFile
        // reads them back in that same order, so the two methods must change together.
        String fileName = "/data/data/" + PNAME + "/cache/setFile.dat";
        BufferedWriter writer = null;

        try {
            // FileWriter truncates the file, so each call replaces the whole saved queue with the
            // current in-memory one.
            writer = new BufferedWriter(new FileWriter(fileName));
            StringBuilder sb = new StringBuilder();
            sb.append(pushInfoSet.size());
            sb.append("\n");
            for (PushInfo pushInfo : pushInfoSet) {
                sb.append(pushInfo.time);
                sb.append("\n");
                sb.append(pushInfo.title);
                sb.append("\n");
                sb.append(pushInfo.description);
                sb.append("\n");
                sb.append(pushInfo.icon);
                sb.append("\n");
                sb.append(pushInfo.iconBig);
                sb.append("\n");
                sb.append(pushInfo.id);
                sb.append("\n");
                sb.append(pushInfo.delay);
                sb.append("\n");
                sb.append(pushInfo.countLeft);
                sb.append("\n");
            }
            writer.write(sb.toString());

        } catch (Exception ignored) {
            // Every shown caller passes 0, so a failed write is dropped after being caught.
            if (counter > 0)
                writeSetInFile(counter - 1);
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void loadSetFromFile() {

        // Both collections are replaced rather than merged, so anything held only in memory is
        // discarded; a missing file leaves both empty.
        IDintoObj = new TreeMap<Integer, PushInfo>();
        String fileName = "/data/data/" + PNAME + "/cache/setFile.dat";
        File file = new File(fileName);
        pushInfoSet = new TreeSet<PushInfo>();
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(fileName));
                // A missing or non-numeric line throws inside the try, leaving only the entries
                // read before it.
                int size = Integer.parseInt(reader.readLine());
                for (int i = 0; i < size; i++) {
                    PushInfo pushInfo = new PushInfo();
                    pushInfo.time = Long.parseLong(reader.readLine());
                    pushInfo.title = reader.readLine();
                    pushInfo.description = reader.readLine();
                    pushInfo.icon = reader.readLine();
                    pushInfo.iconBig = reader.readLine();
                    pushInfo.id = Integer.parseInt(reader.readLine());
                    pushInfo.delay = Long.parseLong(reader.readLine());
                    pushInfo.countLeft = Integer.parseInt(reader.readLine());
                    IDintoObj.put(pushInfo.id, pushInfo);
                    pushInfoSet.add(pushInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (Exception ignored) {
                }
            }
        }

        if (pushInfoSet != null)
            System.out.println("New pushInfoSet size: " + pushInfoSet.size());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (pushInfoSet == null)
            loadSetFromFile();
        // startService is called again on every schedule change; this check keeps the receiver
        // from being registered a second time, and the single unregister in onDestroy removes all
        // three filters.
        if (receiver == null) {
            receiver = new DateTimePushReceiver();
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        }
        // START_STICKY has the system recreate the service after it is killed, and onStartCommand
        // then reloads the queue from the file.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    public static class DateTimePushReceiver extends BroadcastReceiver {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent) {
            // TIME_TICK arrives about once a minute, and only one entry is handled per broadcast,
            // so several entries due together go out one tick apart.
            if (pushInfoSet == null || pushInfoSet.size() == 0)
                loadSetFromFile();
            if (pushInfoSet == null || pushInfoSet.size() <= 0)
                return;
            PushInfo pushInfo = pushInfoSet.iterator().next();

            // Example: time 1,000,000 and now 999,500 returns here; the first tick at or after
            // 1,000,000 posts it.
            if (new Date().getTime() < pushInfo.time)
                return;

            // getIdentifier returns 0 when no drawable has that name.
            int notifyIcon = context.getResources().getIdentifier(pushInfo.icon, "drawable",
                    context.getPackageName());
            int bigIcon = context.getResources().getIdentifier(pushInfo.iconBig, "drawable",
                    context.getPackageName());

            NotificationManager notificationManager =
                    (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling the same id first makes a repeating push replace its previous
            // notification.
            notificationManager.cancel(pushInfo.id);

            Intent pushIntent = new Intent(context, UnityPlayerNativeActivity.class);

            try {
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                taskStackBuilder.addNextIntent(pushIntent);
                // The request code is the push id, so each id gets its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its id_push extra.
                Intent notificationIntent = new Intent("android.intent." + PUSH_INTENT);
                notificationIntent.putExtra("id_push", pushInfo.id);

                //noinspection Deprecated
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        pushInfo.id,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(notifyIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), bigIcon))
                        .setContentTitle(pushInfo.title)
                        .setContentText(pushInfo.description);

                builder.setContentIntent(pendingIntent);
                notificationManager.notify(pushInfo.id, builder.build());

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Adds one to the "id_<id>" counter in "pending_event"; the value is read, incremented
            // and committed synchronously.
            context.getSharedPreferences("pending_event", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("id_" + pushInfo.id,
                            context.getSharedPreferences("pending_event", Context.MODE_PRIVATE).getInt("id_" + pushInfo.id, 0) + 1)
                    .commit();

            // Removed before time is changed below, because the set could not find the entry once
            // its sort key had moved.
            pushInfoSet.remove(pushInfo);
            IDintoObj.remove(pushInfo.id);

            // countLeft 1 means this was the last delivery; 0 repeats forever with the count left
            // at 0; larger values count down. Example: countLeft 3, delay 60000, time T fires at
            // T, T+60000 and T+120000, then the entry is dropped.
            if (pushInfo.countLeft != 1) {
                pushInfo.time += pushInfo.delay;
                if (pushInfo.countLeft != 0)
                    pushInfo.countLeft--;
                // The id was just removed from the index, so addInfoSet accepts the entry again
                // and rewrites the file.
                addInfoSet(pushInfo);
            } else writeSetInFile(0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
