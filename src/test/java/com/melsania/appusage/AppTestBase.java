package com.melsania.appusage;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Plays the device's part for the tests: packages, the foreground task, alarms and services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ServiceController<AppPollService> service;

    @Before
    public void freshStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test: each test gets its own database and wake lock.
        if (db() != null) {
            db().close();
        }
        setStatic(UsageDbAdapter.class, "mDb", null);
        setStatic(AppUsage.class, "mDbHelper", null);
        setStatic(AppPollService.class, "sLock", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void realExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static SQLiteDatabase db() throws Exception {
        Field field = UsageDbAdapter.class.getDeclaredField("mDb");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(null);
    }

    static long scalar(String sql, String... args) throws Exception {
        return DatabaseUtils.longForQuery(db(), sql, args);
    }

    UsageDbAdapter adapter() {
        return new UsageDbAdapter(app).open();
    }

    void runServices() {
        service = Start.runServices(app, service);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the poll alarm as Android would, then runs what it started. */
    void fireAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Installs a package with two activities, pkg.Main and pkg.Settings, as a device holds it. */
    PackageInfo install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 3;
        info.versionName = "3.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
        info.activities = new ActivityInfo[] {new ActivityInfo(), new ActivityInfo()};
        for (int i = 0; i < 2; i++) {
            info.activities[i].packageName = pkg;
            info.activities[i].name = pkg + (i == 0 ? ".Main" : ".Settings");
            info.activities[i].applicationInfo = info.applicationInfo;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    void foreground(String pkg, String activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** The clock here cannot move: the app in front is made to have come there earlier. */
    static void rewind(long millis) throws Exception {
        db().execSQL("update current_app set period_start = period_start - ?", new Object[] {millis});
    }

    static long appId(String pkg) throws Exception {
        return scalar("select rowid from apps where class = ?", pkg);
    }

    /** Time credited to a package since install. */
    static long credited(String pkg) throws Exception {
        return scalar("select total(s.total_time) from since_install s join apps a on a.rowid = s.app where a.class = ?", pkg);
    }

    /**
     * Android's part for a broadcast with data: Robolectric's manifest receivers match actions
     * only, so the receivers the manifest names for it are called here.
     */
    void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        runServices();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }
}
