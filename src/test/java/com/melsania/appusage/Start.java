/*
 * Launches the app the way a launcher would, under Robolectric, then prints what the first screen
 * holds: the mode text, one line per list row, and whether a dialog is up. Service intents the
 * activity starts are drained into a single AppPollService by runServices, which
 * TrackingTest-style callers can also reuse. AsyncTasks are forced inline so that everything they
 * load is in place before any view is read.
 */
package com.melsania.appusage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: Robolectric stands in for the device. It launches the app as a launcher would, runs
 * the service intents the app starts, and prints what the screen shows.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Runs AsyncTask work on the calling thread, so the list and texts are filled by the time
        // setup() returns rather than after a background pass.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found from the manifest's launch intent, not named here, so the
        // test follows whatever activity the app declares as its entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so it is on screen as
        // after a real launch.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Passing null lets runServices build the service from the first started intent.
        runServices(app, null);

        System.out.println("mode: " + ((TextView) activity.findViewById(R.id.modeTextView)).getText());
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is checked on every pass; with no adapter the loop prints no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time instead of
            // recycling one.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("row: " + text(row, R.id.appLabelTextView) + " | "
                    + text(row, R.id.appTimeTextView) + " | " + text(row, R.id.appTimePercentTextView));
        }
        // getLatestDialog is null when no dialog was ever shown, hence the null check before
        // isShowing.
        System.out.println("user-info dialog open: "
                + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Android's part: hands every service intent the app started to one AppPollService. */
    static ServiceController<AppPollService> runServices(Application app, ServiceController<AppPollService> service) {
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty, and it also picks up intents that a startCommand below starts in turn.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // The service is created only once and then reused, so state it keeps between
                // commands carries over, as on a device.
                service = Robolectric.buildService(AppPollService.class, started).create();
            }
            // Every command gets flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs whatever the service or receivers posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so that a caller can pass it back in and keep feeding the same instance.
        return service;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
