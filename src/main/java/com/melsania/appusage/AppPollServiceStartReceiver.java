package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppPollServiceStartReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Starts the poll service with its start action.
    Intent service = new Intent(context, AppPollService.class);
    service.setAction(AppPollService.ACTION_START);
    // The lock is taken before startService, so it is held before the service handles this action.
    AppPollService.acquireStaticLock(context);
    context.startService(service);
  }

}
