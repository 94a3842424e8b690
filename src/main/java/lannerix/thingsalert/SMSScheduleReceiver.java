/*
 * Turns each alarm broadcast whose scheduling-action extra equals the background scan start value
 * into one start of SMSIntentService; any other broadcast only logs.
 */
package lannerix.thingsalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the repeating alarm set by ThingspeakActivity.startMonitoring and starts one run of
 * SMSIntentService.
 */
public class SMSScheduleReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSScheduleReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive:start");
        String action = intent.getStringExtra(ThingsConstants.schedulingAction);
        Log.d(TAG, "schedulingAction: " + action);
        // Calling equals on the constant means a broadcast without the extra (a null action)
        // starts nothing instead of throwing.
        if (ThingsConstants.backgroundScanStart.equals(action)) {
            context.startService(new Intent(context, SMSIntentService.class));
        }
        Log.d(TAG, "onReceive:end");
    }
}
