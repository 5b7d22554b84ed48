/*
 * Checks the app's usage tracking end to end: which events start or stop the repeating poll alarm,
 * how time and launches are credited to the app in front, and how clock, time zone and package
 * events are recorded. Most tests drive the app with broadcasts and alarm firings through
 * AppTestBase helpers, then read the stored figures back with SQL over the days, weeks, months and
 * since_install tables. The last three tests call UsageDbAdapter.recordAppInUse directly to pin
 * down the accounting rules the poll relies on.
 */
package com.melsania.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

public class TrackingTest extends AppTestBase {
    private static final String GAME = "com.example.game";

    /**
     * Brings the game to the front, has one poll see it, then calls rewind(millis); callers then
     * assert that at least millis were credited.
     */
    private void trackGameFor(long millis) throws Exception {
        install(GAME, "Game", 0);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        foreground(GAME, ".Main");
        fireAlarm();
        rewind(millis);
    }

    @Test
    public void bootAndLauncherStartThePollAlarm() {
        // Creating the launcher activity alone is enough to start the service with ACTION_START;
        // peek leaves that intent queued.
        Robolectric.buildActivity(AppUsage.class).create();
        assertEquals(AppPollService.ACTION_START, shadowOf(app).peekNextStartedService().getAction());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Boot must schedule a repeating alarm every POLL_PERIOD aimed at AppPollAlarmReceiver.
        assertEquals(AppUsage.POLL_PERIOD, alarm.getIntervalMs());
        assertEquals(AppPollAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(adapter().getPolling());
    }

    @Test
    public void pollCreditsTheAppInFrontWhenAnotherComes() throws Exception {
        trackGameFor(60000);
        // Bringing another app to the front makes the next poll close the game's stretch and
        // credit it.
        foreground(app.getPackageName(), ".AppUsage");
        fireAlarm();
        for (String table : new String[] {"days", "weeks", "months", "since_install"}) {
            long time = scalar("select total(total_time) from " + table + " where app = ?", "" + appId(GAME));
            // The 60000 to 70000 window allows for real time that passes during the test beyond
            // the 60000 that was rewound.
            assertTrue(table + " " + time, time >= 60000 && time < 70000);
            assertEquals(1, scalar("select total(launches) from " + table + " where app = ?", "" + appId(GAME)));
        }
        assertNotNull(adapter().getFirstLaunch(appId(GAME)));
        assertNotNull(adapter().getLastLaunch(appId(GAME)));
    }

    @Test
    public void screenOffCreditsAndStopsPollingScreenOnStartsIt() throws Exception {
        trackGameFor(30000);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(credited(GAME) >= 30000);
        // After screen off no alarm is left scheduled, and the polling flag is cleared too.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(adapter().getPolling());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(AppUsage.POLL_PERIOD, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertTrue(adapter().getPolling());
    }

    @Test
    public void shutdownCreditsAndStopsPolling() throws Exception {
        trackGameFor(30000);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(credited(GAME) >= 30000);
        assertFalse(adapter().getPolling());
    }

    @Test
    public void clockSetDropsTheIntervalThatSpansIt() throws Exception {
        // A whole hour is rewound before the clock changes; credited under 60000 afterwards shows
        // that this hour was dropped rather than credited.
        trackGameFor(3600000);
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        fireAlarm();
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(credited(GAME) < 60000);
    }

    @Test
    public void timezoneChangeIsLoggedEvenWithoutItsExtra() throws Exception {
        adapter();
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        assertEquals(1, scalar("select count(*) from timezones where timezone = 'Asia/Tokyo'"));
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Counts every timezones row, not only Tokyo, and expects three after both broadcasts, so
        // the broadcast without the time-zone extra is still logged.
        assertEquals(3, scalar("select count(*) from timezones"));
    }

    @Test
    public void packageAddedThenRemoved() throws Exception {
        adapter();
        install(GAME, "Game", 0);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        long id = appId(GAME);
        assertEquals("Game", adapter().getLabel(id));
        assertEquals("3.0", adapter().getVersionString(id));
        assertEquals(null, adapter().getUninstallDate(id));
        // The package leaves the package manager before the REMOVED intent arrives, the same order
        // as on a device.
        shadowOf(app.getPackageManager()).removePackage(GAME);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        assertNotNull(adapter().getUninstallDate(id));
    }

    @Test
    public void wakeLockIsReleasedOnceForEachHandledIntent() {
        adapter();
        // Each broadcast hands the service one intent and leaves the wake lock held until that
        // intent is handled.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ServiceController<AppPollService> poll = Robolectric.buildService(AppPollService.class).create();
        poll.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Still held after the first intent, because one more is queued.
        assertTrue(lock.isHeld());
        poll.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Released only after the second, so each handled intent releases the lock once.
        assertFalse(lock.isHeld());
    }

    // The accounting rules the poll rests on, in UsageDbAdapter.

    @Test
    public void activityChangeCreditsTimeButOnlyPackageChangeCountsLaunch() throws Exception {
        install(GAME, "Game", 0);
        UsageDbAdapter db = adapter();
        db.recordAppInUse(GAME, new ComponentName(GAME, GAME + ".Main"));
        rewind(10000);
        db.recordAppInUse(GAME, new ComponentName(GAME, GAME + ".Settings"));
        rewind(5000);
        // A null package ends the current stretch, crediting time to the last activity in front.
        db.recordAppInUse(null, null);
        // Activities are stored under a class string of the form package/class.
        String byActivity = "select total(s.%s) from since_install s join activities a on a.rowid = s.activity where a.class = ?";
        assertTrue(scalar(String.format(byActivity, "total_time"), GAME + "/" + GAME + ".Main") >= 10000);
        assertTrue(scalar(String.format(byActivity, "total_time"), GAME + "/" + GAME + ".Settings") >= 5000);
        assertEquals(1, scalar(String.format(byActivity, "launches"), GAME + "/" + GAME + ".Main"));
        // Moving to another activity of the same package credits time but adds no launch.
        assertEquals(0, scalar(String.format(byActivity, "launches"), GAME + "/" + GAME + ".Settings"));
    }

    @Test
    public void sameActivityInFrontAddsNothingUntilItChanges() throws Exception {
        install(GAME, "Game", 0);
        UsageDbAdapter db = adapter();
        db.recordAppInUse(GAME, new ComponentName(GAME, GAME + ".Main"));
        rewind(10000);
        db.recordAppInUse(GAME, new ComponentName(GAME, GAME + ".Main"));
        // Seeing the same activity again credits nothing; its time is only added when the stretch
        // ends.
        assertEquals(0, credited(GAME));
        db.recordAppInUse(null, null);
        assertTrue(credited(GAME) >= 10000);
    }

    @Test
    public void stretchIsSplitAtUtcMidnight() throws Exception {
        install(GAME, "Game", 0);
        UsageDbAdapter db = adapter();
        db.recordAppInUse(GAME, new ComponentName(GAME, GAME + ".Main"));
        Calendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        // Moves the open stretch's start to 30 minutes before today's UTC midnight, so it spans
        // the day boundary.
        db().execSQL("update current_app set period_start = ?", new Object[] {today - 1800000});
        db.recordAppInUse(null, null);
        String day = "select %s from days where period_start = ? and app = ?";
        String id = "" + appId(GAME);
        // Yesterday's row gets exactly the 1800000 before midnight and the single launch; today's
        // row gets the rest with no launch, e.g. 1800000 plus 5000 credited splits into 1800000
        // and 5000.
        assertEquals(1800000, scalar(String.format(day, "total_time"), "" + (today - 86400000), id));
        assertEquals(1, scalar(String.format(day, "launches"), "" + (today - 86400000), id));
        assertEquals(credited(GAME) - 1800000, scalar(String.format(day, "total_time"), "" + today, id));
        assertEquals(0, scalar(String.format(day, "launches"), "" + today, id));
    }
}
