/*
 * Starts LocationService whenever the repeating alarm from LoginActivity fires, but only if
 * LocationHelper reports it is not already running. Any failure during the check or the start is
 * only logged.
 */
package com.jallalin.schoolbuslive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            try {
                if(!LocationHelper.isServiceRunning(LocationService.class, context)){
                    Intent i = new Intent(context, LocationService.class);
                    context.startService(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
