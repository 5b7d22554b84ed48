package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppPollAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Starts the poll service with its poll action each time the alarm fires.
    Intent service = new Intent(context, AppPollService.class);
    service.setAction(AppPollService.ACTION_POLL);
    // The lock is taken before startService, so it is held before the service handles this action.
    AppPollService.acquireStaticLock(context);
    context.startService(service);
  }

}
