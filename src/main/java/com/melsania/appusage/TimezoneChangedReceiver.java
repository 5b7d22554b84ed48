package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimezoneChangedReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, AppPollService.class);
        serviceIntent.setAction("com.melsania.appusage.AppPollService.ACTION_TIMEZONE_CHANGED");
        // The new zone is passed on under the same key; it is null if the broadcast carries no
        // such extra.
        serviceIntent.putExtra("time-zone", intent.getStringExtra("time-zone"));
        AppPollService.acquireStaticLock(context);
        context.startService(serviceIntent);
    }
}
