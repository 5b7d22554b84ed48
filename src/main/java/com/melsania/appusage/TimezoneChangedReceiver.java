/*
 * Hands each received broadcast to AppPollService as ACTION_TIMEZONE_CHANGED, passing along the
 * broadcast's timezone extra.
 */
package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimezoneChangedReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AppPollService.class);
        serviceIntent.setAction(AppPollService.ACTION_TIMEZONE_CHANGED);
        // If the broadcast has no timezone extra, getStringExtra returns null and that null is
        // what the service receives.
        serviceIntent.putExtra(Intent.EXTRA_TIMEZONE, intent.getStringExtra(Intent.EXTRA_TIMEZONE));
        // Requested before startService, so the static lock is taken ahead of the service start.
        AppPollService.acquireStaticLock(context);
        context.startService(serviceIntent);
    }
}
