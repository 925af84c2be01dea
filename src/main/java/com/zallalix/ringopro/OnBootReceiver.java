/*
 * Starts MediaWatchdogService on any broadcast it receives, but only when
 * Utils.enableMediaWatchdog() returns true. The intent's action is not checked.
 */
package com.zallalix.ringopro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.enableMediaWatchdog()) {
            // start the media watchdog on boot
            Intent svcIntent = new Intent(context, MediaWatchdogService.class);
            context.startService(svcIntent);
        }
    }

}
