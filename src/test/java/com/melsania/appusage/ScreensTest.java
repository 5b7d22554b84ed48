package com.melsania.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {
    private static final String GAME = "com.example.game";

    /** Starts the launcher screen, then the poll finds GAME a minute in front. */
    private AppUsage startWithGamePlayed() throws Exception {
        install(GAME, "Game", 0);
        AppUsage activity = start();
        foreground(GAME, ".Main");
        fireAlarm();
        rewind(60000);
        foreground(app.getPackageName(), ".AppUsage");
        fireAlarm();
        option(activity, options(activity), R.id.options_refresh);
        return activity;
    }

    private static void play(UsageDbAdapter db, String pkg, long millis) throws Exception {
        db.recordAppInUse(pkg, new ComponentName(pkg, pkg + ".Main"));
        rewind(millis);
        db.recordAppInUse(null, null);
    }

    private AppUsage start() {
        AppUsage activity = Robolectric.buildActivity(AppUsage.class).setup().get();
        runServices();
        return activity;
    }

    /** Each list row as the screen shows it: label, value, percent. */
    private static List<String> rows(AppUsage activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.appLabelTextView) + "|" + text(row, R.id.appTimeTextView) + "|"
                    + text(row, R.id.appTimePercentTextView));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int position(AppUsage activity, String label) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(label + "|")) {
                return i;
            }
        }
        throw new AssertionError(label + " not in " + rows);
    }

    private static ContextMenuBuilder contextMenu(AppUsage activity, int position) {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                list, position, list.getAdapter().getItemId(position)));
        return menu;
    }

    private static Menu options(AppUsage activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void option(AppUsage activity, Menu menu, int item) {
        activity.onOptionsItemSelected(menu.findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(AppUsage activity, int position, int item) {
        activity.onContextItemSelected(contextMenu(activity, position).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunListsTotalRowAndEveryInstalledApp() throws Exception {
        AppUsage activity = startWithGamePlayed();
        assertNotNull(adapter().getUniqueId());
        assertFalse(adapter().getFirstRun());
        List<String> rows = rows(activity);
        assertEquals(3, rows.size());
        assertEquals("Total, every app|1m 0s|100.0%", rows.get(0));
        assertEquals("Game|1m 0s|100.0%", rows.get(1));
        assertEquals("Usage Recorder|0s|0.0%", rows.get(2));
        View row = activity.getListView().getAdapter().getView(2, null, activity.getListView());
        assertNotNull(((ImageView) row.findViewById(R.id.appIconImageView)).getDrawable());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.modeTextView).startsWith("This week, to "));
    }

    @Test
    public void userInfoDialogNeedsBothChoicesBeforeAccepting() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spinner gender = dialog.findViewById(R.id.genderSpinner);
        Spinner year = dialog.findViewById(R.id.yearOfBirthSpinner);
        Button accept = dialog.findViewById(R.id.acceptButton);
        accept.performClick();
        assertSame(gender, shadowOf(app).getLatestListPopupWindow().getAnchorView());
        gender.setSelection(1);
        accept.performClick();
        assertSame(year, shadowOf(app).getLatestListPopupWindow().getAnchorView());
        assertTrue(dialog.isShowing());
        assertFalse(adapter().getPrivacyAccepted());
        year.setSelection(1);
        accept.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(adapter().getPrivacyAccepted());
        assertEquals("Female", adapter().getGender());
        assertEquals("" + new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR), adapter().getYob());
    }

    @Test
    public void userInfoDialogOptOutAndCancel() {
        AppUsage activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.optOutButton).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().endsWith("=" + AppUsage.PACKAGE_PRO));
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.optOutButton).performClick();
        assertEquals(app.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuSettingsClearUnhideAbout() throws Exception {
        AppUsage activity = startWithGamePlayed();
        Menu menu = options(activity);
        option(activity, menu, R.id.options_settings);
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        adapter().hideApp(appId(GAME));
        option(activity, menu, R.id.options_refresh);
        assertEquals(2, rows(activity).size());
        option(activity, menu, R.id.options_unhide);
        assertEquals("Game|1m 0s|100.0%", rows(activity).get(1));

        option(activity, menu, R.id.options_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(activity).contains("Game|0s|"));

        option(activity, menu, R.id.options_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_message), shadowOf(about).getMessage().toString());
    }

    @Test
    public void rowContextMenuFaveHideLaunchUninstall() throws Exception {
        AppUsage activity = startWithGamePlayed();
        select(activity, position(activity, "Game"), R.id.faveMenuItem);
        assertTrue(adapter().isFave(appId(GAME)));
        assertTrue(contextMenu(activity, position(activity, "Game")).findItem(R.id.faveMenuItem).isChecked());

        select(activity, position(activity, "Usage Recorder"), R.id.launchMenuItem);
        assertEquals(AppUsage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, position(activity, "Game"), R.id.launchMenuItem);
        assertEquals(app.getString(R.string.launch_failed), ShadowToast.getTextOfLatestToast());

        select(activity, position(activity, "Game"), R.id.uninstallMenuItem);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + GAME, uninstall.getDataString());

        select(activity, position(activity, "Game"), R.id.hideMenuItem);
        assertTrue(adapter().isHidden(appId(GAME)));
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void uninstalledAndSystemRowsAndTheTotalRow() throws Exception {
        install("com.example.system", "Sys", ApplicationInfo.FLAG_SYSTEM);
        AppUsage activity = startWithGamePlayed();
        adapter().packageRemoved(GAME);
        option(activity, options(activity), R.id.options_refresh);
        select(activity, position(activity, "Game"), R.id.launchMenuItem);
        assertEquals(app.getString(R.string.launch_uninstalled), ShadowToast.getTextOfLatestToast());
        select(activity, position(activity, "Game"), R.id.uninstallMenuItem);
        assertEquals(app.getString(R.string.uninstall_uninstalled), ShadowToast.getTextOfLatestToast());

        select(activity, position(activity, "Sys"), R.id.uninstallMenuItem);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.uninstall_system),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertEquals(0, contextMenu(activity, 0).size());
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(list).performItemClick(position(activity, "Game"));
        assertEquals(appId(GAME), shadowOf(activity).getNextStartedActivity().getLongExtra("row_id", 0));
    }

    @Test
    public void appInfoShowsTheRowAndWritesItsBoxes() throws Exception {
        startWithGamePlayed();
        Intent intent = new Intent(app, AppInfo.class).putExtra(AppInfo.EXTRA_ROWID, appId(GAME));
        AppInfo info = Robolectric.buildActivity(AppInfo.class, intent).setup().get();
        View screen = info.getWindow().getDecorView();
        assertEquals("Game", text(screen, R.id.appInfoLabelTextView));
        assertEquals("3.0", text(screen, R.id.appInfoVersionTextView));
        assertEquals(GAME, text(screen, R.id.appInfoPackageTextView));
        assertEquals(View.GONE, screen.findViewById(R.id.appInfoSystemAppTextView).getVisibility());
        assertTrue(text(screen, R.id.appInfoInstalledTextView).startsWith("Installed: "));
        assertEquals("Still installed", text(screen, R.id.appInfoUninstalledTextView));
        assertTrue(text(screen, R.id.appInfoFirstLaunchTextView).startsWith("First launch: "));
        assertTrue(text(screen, R.id.appInfoLastLaunchTextView).startsWith("Last launch: "));
        assertEquals("Total launches: 1", text(screen, R.id.appInfoTotalLaunchesTextView));
        assertEquals("Total time: 1m 0s", text(screen, R.id.appInfoTotalTimeTextView));

        screen.findViewById(R.id.appInfoFaveCheckBox).performClick();
        screen.findViewById(R.id.appInfoHiddenCheckBox).performClick();
        assertTrue(adapter().isFave(appId(GAME)));
        assertTrue(adapter().isHidden(appId(GAME)));

        screen.findViewById(R.id.appInfoUninstallButton).performClick();
        assertEquals(Intent.ACTION_DELETE, shadowOf(info).getNextStartedActivity().getAction());
        screen.findViewById(R.id.appInfoSettingsButton).performClick();
        Intent settings = shadowOf(info).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + GAME, settings.getDataString());
        screen.findViewById(R.id.appInfoLaunchButton).performClick();
        assertEquals(app.getString(R.string.launch_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeStoresTheVersionAndKeepsTheTotalLabel() throws Exception {
        adapter().setAppUsageVersion(0);
        AppUsage activity = start();
        assertEquals(1, adapter().getAppUsageVersion());
        assertEquals(app.getString(R.string.all_apps_total), adapter().getLabel(1));
        assertTrue(rows(activity).get(0).startsWith(app.getString(R.string.all_apps_total) + "|"));
    }

    @Test
    public void appInfoButtonsOfUninstalledAndSystemApps() throws Exception {
        install("com.example.system", "Sys", ApplicationInfo.FLAG_SYSTEM);
        startWithGamePlayed();
        adapter().packageRemoved(GAME);
        Intent intent = new Intent(app, AppInfo.class).putExtra(AppInfo.EXTRA_ROWID, appId(GAME));
        AppInfo info = Robolectric.buildActivity(AppInfo.class, intent).setup().get();
        View screen = info.getWindow().getDecorView();
        assertTrue(text(screen, R.id.appInfoUninstalledTextView).startsWith("Uninstalled: "));
        screen.findViewById(R.id.appInfoUninstallButton).performClick();
        assertEquals(app.getString(R.string.uninstall_uninstalled), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.appInfoSettingsButton).performClick();
        assertEquals(app.getString(R.string.settings_uninstalled), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.appInfoLaunchButton).performClick();
        assertEquals(app.getString(R.string.launch_uninstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());

        intent.putExtra(AppInfo.EXTRA_ROWID, appId("com.example.system"));
        info = Robolectric.buildActivity(AppInfo.class, intent).setup().get();
        screen = info.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appInfoSystemAppTextView).getVisibility());
        screen.findViewById(R.id.appInfoUninstallButton).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(app.getString(R.string.uninstall_system),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsClicksAreStoredAndTheListFollows() throws Exception {
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        Preferences prefs = settings.get();
        View screen = prefs.getWindow().getDecorView();
        assertTrue(((RadioButton) screen.findViewById(R.id.timeRadio)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.weekRadio)).isChecked());
        TextView date1 = screen.findViewById(R.id.specifyDate1Button);
        View date2 = screen.findViewById(R.id.specifyDate2Button);
        assertEquals(app.getString(R.string.set_week), date1.getText().toString());
        assertEquals(View.INVISIBLE, date2.getVisibility());
        screen.findViewById(R.id.launchesRadio).performClick();
        screen.findViewById(R.id.monthRadio).performClick();
        assertEquals(app.getString(R.string.set_month), date1.getText().toString());
        screen.findViewById(R.id.sinceInstallRadio).performClick();
        assertEquals(View.GONE, date1.getVisibility());
        assertEquals(View.GONE, date2.getVisibility());
        screen.findViewById(R.id.dateRangeRadio).performClick();
        assertEquals(app.getString(R.string.set_start_date), date1.getText().toString());
        assertEquals(View.VISIBLE, date2.getVisibility());
        screen.findViewById(R.id.dayRadio).performClick();
        for (int box : new int[] {R.id.favesCheckBox, R.id.showZeroesCheckBox, R.id.hideSystemCheckBox,
                R.id.hideUninstalledCheckBox, R.id.includeHiddenInTotalsCheckBox}) {
            screen.findViewById(box).performClick();
        }
        UsageDbAdapter db = adapter();
        assertFalse(db.getShowingTime());
        assertEquals(UsageDbAdapter.PERIOD_DAY, db.getShowingPeriod());
        assertTrue(db.getFavesOnly() && db.getHideSystem() && db.getHideUninstalled() && db.getIncludeHiddenInTotals());
        assertFalse(db.getShowZeroes());

        screen.findViewById(R.id.favesCheckBox).performClick();
        AppUsage activity = startWithGamePlayed();
        assertEquals("[Total, every app|1|100.0%, Game|1|100.0%]", rows(activity).toString());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.modeTextView).startsWith("Today, "));

        // The settings screen opened the shared database; leaving it keeps the list working.
        adapter().setPeriodStart(new Date(utc(2020, 2, 18)));
        settings.pause().stop().destroy();
        westOfUtc(() -> option(activity, options(activity), R.id.options_refresh));
        assertEquals("Day of 3/18/20", text(activity.getWindow().getDecorView(), R.id.modeTextView));
    }

    /** Runs a step on a device west of UTC. */
    private static void westOfUtc(Runnable step) {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            step.run();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static long utc(int year, int month, int day) {
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month, day);
        return date.getTimeInMillis();
    }

    @Test
    public void pickedDatesAreSnappedToThePeriodAndTodayIsStoredAsNow() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        View date1 = prefs.findViewById(R.id.specifyDate1Button);
        View date2 = prefs.findViewById(R.id.specifyDate2Button);
        UsageDbAdapter db = adapter();
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        db.setShowingPeriod(UsageDbAdapter.PERIOD_DAY);
        date1.performClick();
        prefs.onDateSet(null, 2020, 2, 18);
        assertEquals(utc(2020, 2, 18), db.getPeriodStart().getTime());
        prefs.onDateSet(null, 2021, 0, 1);
        assertEquals(utc(2020, 2, 18), db.getPeriodStart().getTime());
        westOfUtc(date1::performClick);
        assertEquals(18, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
        prefs.onDateSet(null, year, month, day);
        assertNull(db.getPeriodStart());

        db.setShowingPeriod(UsageDbAdapter.PERIOD_MONTH);
        date1.performClick();
        prefs.onDateSet(null, 2020, 2, 18);
        assertEquals(utc(2020, 2, 1), db.getPeriodStart().getTime());

        db.setShowingPeriod(UsageDbAdapter.PERIOD_WEEK);
        date1.performClick();
        prefs.onDateSet(null, 2020, 2, 18);
        Calendar week = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        week.setTimeInMillis(utc(2020, 2, 18));
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        assertEquals(week.getTimeInMillis(), db.getPeriodStart().getTime());

        date1.performClick();
        ShadowDialog.getLatestDialog().cancel();
        date2.performClick();
        prefs.onDateSet(null, 2020, 2, 18);
        assertEquals(utc(2020, 2, 18), db.getPeriodEnd().getTime());
        assertEquals(week.getTimeInMillis(), db.getPeriodStart().getTime());
        date2.performClick();
        prefs.onDateSet(null, year, month, day);
        assertNull(db.getPeriodEnd());
    }

    private static String usage(UsageDbAdapter db) {
        Cursor cursor = db.getPreferencedUsage();
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(cursor.getColumnIndex("label"))).append(' ')
                    .append(cursor.getString(cursor.getColumnIndex("percent_time"))).append("; ");
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void usageListFiltersAndPeriods() throws Exception {
        String sys = "com.example.system";
        install(GAME, "Game", 0);
        install(sys, "Sys", ApplicationInfo.FLAG_SYSTEM);
        UsageDbAdapter db = adapter();
        db.firstRun();
        play(db, GAME, 60000);
        play(db, sys, 30000);
        String total = app.getString(R.string.all_apps_total) + " 100.0%; ";
        assertEquals(total + "Game 66.7%; Sys 33.3%; Usage Recorder 0.0%; ", usage(db));
        db.setHideSystem(true);
        assertEquals(total + "Game 100.0%; Usage Recorder 0.0%; ", usage(db));
        db.setHideSystem(false);
        db.setShowZeroes(false);
        assertEquals(total + "Game 66.7%; Sys 33.3%; ", usage(db));
        db.hideApp(appId(GAME));
        assertEquals(total + "Sys 100.0%; ", usage(db));
        db.setIncludeHiddenInTotals(true);
        assertEquals(total + "Sys 33.3%; ", usage(db));
        db.setIncludeHiddenInTotals(false);
        db.unhideAll();
        db.toggleAppFave(appId(GAME));
        db.setFavesOnly(true);
        assertEquals(total + "Game 100.0%; ", usage(db));
        db.setFavesOnly(false);
        db.packageRemoved(sys);
        db.setHideUninstalled(true);
        assertEquals(total + "Game 100.0%; ", usage(db));

        for (int period = UsageDbAdapter.PERIOD_DAY; period <= UsageDbAdapter.PERIOD_SPECIFY; period++) {
            db.setShowingPeriod(period);
            assertEquals("period " + period, total + "Game 100.0%; ", usage(db));
        }
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        db.setPeriodStart(yesterday);
        assertEquals(total + "Game 100.0%; ", usage(db));
        db.setPeriodEnd(yesterday);
        assertEquals("", usage(db));
    }
}
