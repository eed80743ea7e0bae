/*
 * Reacts to any broadcast it receives by passing its context to BaseUtils.scheduleJob to
 * re-register the background job.
 */
package com.lansator.android.cm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CmAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseUtils.scheduleJob(context);
    }
}
