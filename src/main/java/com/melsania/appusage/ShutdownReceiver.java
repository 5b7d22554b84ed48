/*
 * Hands each received broadcast, whatever its action, to AppPollService as a start request
 * carrying ACTION_SHUTDOWN.
 */
package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AppPollService.class);
        serviceIntent.setAction(AppPollService.ACTION_SHUTDOWN);
        // Requested before startService, so the static lock is taken ahead of the service start.
        AppPollService.acquireStaticLock(context);
        context.startService(serviceIntent);
    }
}
