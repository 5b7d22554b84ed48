package com.melsania.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppUpdatedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(context, AppPollService.class);
    service.setAction(AppPollService.ACTION_UPDATED);
    // Forwards the broadcast's data URI unchanged, so the service receives the same target the
    // broadcast named.
    service.setData(intent.getData());
    // The lock is taken before startService, so it is held before the service handles this action.
    AppPollService.acquireStaticLock(context);
    context.startService(service);
  }
  
}
