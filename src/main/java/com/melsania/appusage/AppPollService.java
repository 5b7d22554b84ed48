package com.melsania.appusage;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;
import java.util.TimeZone;

/**
 * Records which app is in front. The poll alarm, the receivers and AppUsage send it their actions;
 * each takes the static wake lock before startService, and it is released once per handled intent.
 */
public class AppPollService extends Service {
    private static final String ACTION_PREFIX = "com.melsania.appusage.AppPollService.";
    public static final String ACTION_START = ACTION_PREFIX + "ACTION_START";
    public static final String ACTION_POLL = ACTION_PREFIX + "ACTION_POLL";
    public static final String ACTION_SCREEN_ON = ACTION_PREFIX + "ACTION_SCREEN_ON";
    public static final String ACTION_SCREEN_OFF = ACTION_PREFIX + "ACTION_SCREEN_OFF";
    public static final String ACTION_SHUTDOWN = ACTION_PREFIX + "ACTION_SHUTDOWN";
    public static final String ACTION_TIME_CHANGED = ACTION_PREFIX + "ACTION_TIME_CHANGED";
    public static final String ACTION_TIMEZONE_CHANGED = ACTION_PREFIX + "ACTION_TIMEZONE_CHANGED";
    public static final String ACTION_UPDATED = ACTION_PREFIX + "ACTION_UPDATED";

    private static PowerManager.WakeLock sLock = null;

    private UsageDbAdapter mDbHelper;
    // Android sends screen on and off only to receivers registered at run time.
    private final ScreenOnReceiver mScreenOnReceiver = new ScreenOnReceiver();
    private final ScreenOffReceiver mScreenOffReceiver = new ScreenOffReceiver();

    public static synchronized void acquireStaticLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appusage:poll");
        }
        sLock.acquire();
    }

    private static synchronized void releaseStaticLock() {
        if (sLock != null && sLock.isHeld()) {
            sLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDbHelper = new UsageDbAdapter(getApplicationContext());
        mDbHelper.open();
        registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenOnReceiver);
        unregisterReceiver(mScreenOffReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handle(intent);
        } finally {
            releaseStaticLock();
        }
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        if (ACTION_START.equals(action) || ACTION_SCREEN_ON.equals(action)) {
            getAlarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AppUsage.POLL_PERIOD, AppUsage.POLL_PERIOD, getPollIntent());
            mDbHelper.setPolling(true);
        } else if (ACTION_POLL.equals(action)) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty() && tasks.get(0).topActivity != null) {
                mDbHelper.recordAppInUse(tasks.get(0).topActivity.getPackageName(), tasks.get(0).topActivity);
            }
        } else if (ACTION_SCREEN_OFF.equals(action) || ACTION_SHUTDOWN.equals(action)) {
            // Credits the app in front up to now and clears it.
            mDbHelper.recordAppInUse(null, null);
            getAlarmManager().cancel(getPollIntent());
            mDbHelper.setPolling(false);
        } else if (ACTION_TIME_CHANGED.equals(action)) {
            mDbHelper.recordNoPreviousAppInUse();
        } else if (ACTION_TIMEZONE_CHANGED.equals(action)) {
            String timezone = intent.getStringExtra(Intent.EXTRA_TIMEZONE);
            mDbHelper.logNewTimezone(timezone != null ? timezone : TimeZone.getDefault().getID());
        } else if (ACTION_UPDATED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                mDbHelper.packageAdded(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                mDbHelper.packageRemoved(packageName);
            }
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getPollIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, AppPollAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
