/*
 * Broadcast receiver that, while mining is on, records a diagnostic and starts MiningService with
 * the MINING_TICK action.
 */
package com.cyrera.jevadecentral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Wakes MiningService to attempt this device's pre-armed scheduled claim
 * while mining is on.
 */
public class MiningReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try {
            // Returns without logging when mining is off.
            if (!ClaimPoster.miningOn(context)) return;
            ClaimPoster.diag(context, "receiver:" + (intent == null ? "" : String.valueOf(intent.getAction())));
            Intent svc = new Intent(context, MiningService.class);
            svc.setAction(MiningService.ACTION_TICK);
            // On API 26 and later a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Throwable e) { ClaimPoster.diag(context, "receiver-error:" + e); }
    }
}
