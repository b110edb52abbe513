/*
 * Runs PushManager's calls through DateTimeService and its clock receiver as Robolectric runs
 * them, then checks the schedule file, the posted notifications and the two preference files the
 * plug-in writes. Before each test, setUp builds the game activity, deletes the file and reloads
 * the schedule, so every test starts with nothing scheduled. The helpers start the service that
 * PushManager asked for, send clock broadcasts and then idle the main looper, and read the file as
 * a count line followed by eight lines per entry. Some tests skip the service and looper: they add
 * entries with addInfoSet and call the receiver's onReceive themselves.
 */
package com.acme.sdk.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import onehundred.doors.cyberpunk.UnityPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job through PushManager and the Android components as Robolectric runs them, with the
 * game's part played as in UnityHostExample; then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * The schedule file that the tests read back. Its first line is the number of entries, and
     * each entry takes the next eight lines.
     */
    private static final File FILE = new File("/data/data/" + DateTimeService.PNAME + "/cache/setFile.dat");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Building the activity runs the stub's onCreate, which sets UnityPlayer.currentActivity
        // for the plug-in to read.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The cache folder must exist before anything can be written to the file.
        FILE.getParentFile().mkdirs();
        FILE.delete();
        // Reloading after the delete empties the schedule in memory too, which the count of "1"
        // after a single StartPush depends on.
        DateTimeService.loadSetFromFile();
    }

    /** Lets Android run the service that PushManager started. */
    private ServiceController<DateTimeService> runStartedService() {
        // This takes the intent off the shadow's queue; if PushManager started no service, it is
        // null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DateTimeService.class.getName(), started.getComponent().getClassName());
        // create() and startCommand(flags 0, startId 1) run onCreate and onStartCommand in the
        // order Android would.
        return Robolectric.buildService(DateTimeService.class, started).create().startCommand(0, 1);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run only once the main looper is idled, so every assertion after a broadcast
        // sees their work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick() {
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
    }

    private StatusBarNotification[] posted() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private List<String> file() throws Exception {
        return Files.readAllLines(FILE.toPath());
    }

    /** The fields of entry i of the file: time, title, description, icon, iconBig, id, delay, countLeft. */
    private List<String> entry(int i) throws Exception {
        return file().subList(1 + 8 * i, 9 + 8 * i);
    }

    private static PushInfo push(long time, int id, int countLeft, long delay) {
        // The arguments are in the order time, id, title, description, icon, iconBig, countLeft,
        // delay. In the file, delay comes before countLeft.
        return new PushInfo(time, id, "t" + id, "d" + id, "notify_icon", "app_icon", countLeft, delay);
    }

    @Test
    public void startPushSchedulesOneFiring() throws Exception {
        long before = new Date().getTime();
        PushManager.StartPush(1, 60, "Title", "Text");

        runStartedService();
        assertEquals("1", file().get(0));
        long time = Long.parseLong(entry(0).get(0));
        // A delay of 60 seconds must place the time 60000 ms after the call. The check allows any
        // moment from just before the call to just after it.
        assertTrue(time >= before + 60000 && time <= new Date().getTime() + 60000);
        // An id of "1", delay "0" and countLeft "1" mean the push fires once.
        assertEquals(List.of("Title", "Text", "notify_icon", "app_icon", "1", "0", "1"), entry(0).subList(1, 8));
    }

    @Test
    public void startRepeatPushFiresEveryPeriod() throws Exception {
        // A first delay of 0 makes the push due on the first tick, and the 600-second period
        // becomes 600000 ms.
        PushManager.StartRepeatPush(2, 0, 600, "Again", "And again");
        runStartedService();
        long scheduled = Long.parseLong(entry(0).get(0));
        tick();

        assertEquals(1, posted().length);
        // After firing, the time moves on by one period from the scheduled time, not from now.
        assertEquals(String.valueOf(scheduled + 600000), entry(0).get(0));
        // A repeating entry stays in the file with countLeft "0", whereas a single push is dropped
        // after its last firing.
        assertEquals(List.of("2", "600000", "0"), entry(0).subList(5, 8));
    }

    /**
     * Gives the next time the clock reads hourOfDay:00. At 14:30, nextAt(15) is 15:00 today, while
     * nextAt(14) is 14:00 tomorrow, because today's 14:00 is already past.
     */
    private static long nextAt(int hourOfDay) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() > now ? c.getTimeInMillis() : c.getTimeInMillis() + 24 * 60 * 60 * 1000L;
    }

    @Test
    public void startPushInTimeSchedulesTheNextHourTodayOrTomorrow() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With % 24, a test run during hour 23 asks for hour 0, which nextAt places tomorrow.
        PushManager.StartPushInTime(3, (hour + 1) % 24, "Soon", "The next hour");
        PushManager.StartPushInTime(4, hour, "Tomorrow", "This hour has begun");

        // 1500 ms allows for the time between the call and nextAt. Entry 0 is id 3 because it
        // comes sooner than id 4.
        assertEquals(nextAt((hour + 1) % 24), Long.parseLong(entry(0).get(0)), 1500);
        assertEquals(List.of("3", "0", "1"), entry(0).subList(5, 8));
        assertEquals(nextAt(hour), Long.parseLong(entry(1).get(0)), 1500);
    }

    @Test
    public void stopPushUnschedules() throws Exception {
        PushManager.StartPush(4, 60, "Stop", "me");
        PushManager.StopPush(4);

        // Stopping the only entry leaves just the count line "0", with no service run needed.
        assertEquals(List.of("0"), file());
    }

    @Test
    public void aScheduledIdIsIgnoredAndAnUnknownStopDoesNothing() throws Exception {
        PushManager.StartPush(5, 60, "First", "kept");
        PushManager.StartPush(5, 0, "Second", "ignored");
        List<String> once = file();
        PushManager.StopPush(99);

        assertEquals(once, file());
        // The second StartPush with the same id changed nothing, so the title is still "First".
        assertEquals(List.of("1", "First"), List.of(once.get(0), entry(0).get(1)));
    }

    @Test
    public void theScheduleIsReadBackAndTheServiceListensToTheClock() throws Exception {
        PushManager.StartPush(6, 0, "Kept", "in the file");
        // Reading the file back must give the same entry, which the service then fires.
        DateTimeService.loadSetFromFile();
        // A second start, as each PushManager call makes, must not register the receiver again.
        ServiceController<DateTimeService> service = runStartedService().startCommand(0, 2);

        // There is one filter per action and one of each, which clockActions depends on.
        assertEquals(List.of(Intent.ACTION_TIME_TICK, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED), clockActions());
        // A change of time also makes the service check the schedule, so id 6, due at once, is
        // posted.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(6, posted()[0].getId());
        service.destroy();
        // Destroying the service unregisters all three receivers.
        assertEquals(List.of(), clockActions());
    }

    /**
     * Reads only the first action of each filter, so it assumes one action per
     * DateTimePushReceiver filter.
     */
    private List<String> clockActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof DateTimeService.DateTimePushReceiver)
                actions.add(w.getIntentFilter().getAction(0));
        }
        return actions;
    }

    @Test
    public void theFileIsReadBackInTimeOrder() throws Exception {
        long now = new Date().getTime();
        // Id 8 is added first but is due one second after id 7.
        DateTimeService.addInfoSet(push(now - 1000, 8, 1, 0));
        DateTimeService.addInfoSet(push(now - 2000, 7, 1, 0));
        DateTimeService.loadSetFromFile();
        // Calls the receiver directly, with no service running.
        new DateTimeService.DateTimePushReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));

        assertEquals(7, posted()[0].getId());
        // One tick fired only id 7 and left id 8. This shows the reload put the entries in time
        // order and that one tick fires only the earliest due entry.
        assertEquals("8", entry(0).get(5));
    }

    @Test
    public void aDuePushIsPostedAndCounted() throws Exception {
        PushManager.StartPush(9, 0, "Due", "now");
        runStartedService();
        tick();

        Notification n = posted()[0].getNotification();
        assertEquals(9, posted()[0].getId());
        assertEquals("Due", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int icon = app.getResources().getIdentifier("notify_icon", "drawable", app.getPackageName());
        // notify_icon must exist as a drawable in the test resources; otherwise the id is 0.
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // pending_event counts the firings of each push under the key id_<id>.
        assertEquals(1, app.getSharedPreferences("pending_event", Context.MODE_PRIVATE).getInt("id_9", 0));
        assertEquals(List.of("0"), file());
    }

    @Test
    public void aPushNotYetDuePostsNothing() throws Exception {
        PushManager.StartPush(10, 60, "Later", "not now");
        runStartedService();
        tick();

        assertEquals(0, posted().length);
        assertEquals("1", file().get(0));
    }

    @Test
    public void aCountAboveOneCountsDownThenTheLastFiringDrops() throws Exception {
        // Scheduled 5 seconds in the past, with two firings 1000 ms apart.
        long scheduled = new Date().getTime() - 5000;
        DateTimeService.addInfoSet(push(scheduled, 11, 2, 1000));
        BroadcastReceiver receiver = new DateTimeService.DateTimePushReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_TICK));

        // The new time, scheduled + 1000, is still in the past, so the next tick fires the push
        // again, and countLeft drops from 2 to 1.
        assertEquals(List.of(String.valueOf(scheduled + 1000), "t11", "d11", "notify_icon", "app_icon", "11", "1000", "1"), entry(0));
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(List.of("0"), file());
        // Both firings are counted, even though the entry is gone.
        assertEquals(2, app.getSharedPreferences("pending_event", Context.MODE_PRIVATE).getInt("id_11", 0));
    }

    @Test
    public void pushesDueAtTheSameMomentAreAllKept() throws Exception {
        long time = new Date().getTime() + 60000;
        DateTimeService.addInfoSet(push(time, 12, 1, 0));
        // Two entries with the same time are both kept, so the count is 2, not 1.
        DateTimeService.addInfoSet(push(time, 13, 1, 0));
        assertEquals("2", file().get(0));

        PushManager.StopPush(12);
        // Stopping id 12 removes only that entry and leaves id 13.
        assertEquals(List.of("1", "13"), List.of(file().get(0), entry(0).get(5)));
    }

    @Test
    public void aTapOpensTheGameWithThePushId() throws Exception {
        PushManager.StartPush(14, 0, "Tap", "me");
        PushManager.StartPush(15, 0, "Posted", "later");
        runStartedService();
        tick();
        // Each tick posts only one due push, so two ticks are needed to post both.
        tick();
        assertEquals(2, posted().length);
        for (StatusBarNotification n : posted())
            if (n.getId() == 14) n.getNotification().contentIntent.send();
        // Idling delivers what the tapped PendingIntent sends.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSharedPreferences("push_runner", Context.MODE_PRIVATE).getBoolean("is", false));
        assertEquals(14, app.getSharedPreferences("push_runner", Context.MODE_PRIVATE).getInt("id_push", -1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The game stays in the recent apps.
        assertEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // After the tap, neither notification is left, not only the one that was tapped.
        assertEquals(0, posted().length);
    }

    @Test
    public void aTapWithNoIdStoresZero() {
        // Sets 5 first, so the 0 read back proves that the broadcast without an id overwrote it.
        app.getSharedPreferences("push_runner", Context.MODE_PRIVATE).edit().putInt("id_push", 5).commit();
        broadcast(new Intent("android.intent." + DateTimeService.PUSH_INTENT));

        assertEquals(0, app.getSharedPreferences("push_runner", Context.MODE_PRIVATE).getInt("id_push", -1));
    }
}
