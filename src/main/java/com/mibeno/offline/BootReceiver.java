/*
 * Rebuilds the whole alarm schedule through Alarms.schedule each time it receives any broadcast.
 */
package com.mibeno.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.schedule(context);
    }
}
