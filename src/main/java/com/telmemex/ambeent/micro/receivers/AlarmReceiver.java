/*
 * Schedules a single exact wake-up alarm whose broadcast comes back to this receiver, which hands
 * the intent to MeasurementService as queued work. setAlarm cancels any earlier alarm before
 * setting a new one. Both setAlarm and cancelAlarm build the same PendingIntent, so they refer to
 * one alarm.
 */
package com.telmemex.ambeent.micro.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.telmemex.ambeent.micro.services.MeasurementService;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive: Work enqueued");

        MeasurementService.enqueueWork(context, intent);

    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPendingIntent(context);
        alarmMgr.cancel(alarmIntent);
    }


    /**
     * With force the alarm fires at once; otherwise it fires after 30 minutes on Android O and
     * later, or 15 minutes before that. For example, a call at time T without force on O fires at
     * T + 1,800,000 ms.
     */
    public static void setAlarm(Context context, boolean force) {
        cancelAlarm(context);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long repeatTime;

        int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion >= Build.VERSION_CODES.O)
            repeatTime = 1000 * 60 * 30; // After half an hour (in milliseconds)
        else
            repeatTime = 1000 * 60 * 15; // After a quarter hour (in milliseconds)

        // Set the alarm here.
        long triggerTime = force ? System.currentTimeMillis() : System.currentTimeMillis() + repeatTime;
        // From M on, setExactAndAllowWhileIdle lets the alarm fire while the device is in Doze;
        // older releases use setExact.
        if (apiVersion < Build.VERSION_CODES.M) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerTime, getPendingIntent(context));
        } else
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, getPendingIntent(context));

    }

    /**
     * The fixed request code 0 and action keep every call matching the same alarm.
     * FLAG_CANCEL_CURRENT drops any existing matching PendingIntent before creating a new one.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.telmemex.ambeent.micro.ALARM");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
