/*
 * Long-running service that keeps the app's call and screen receivers registered and tries to stay
 * alive. onCreate schedules a repeating alarm that starts this same service again. It registers
 * PhoneStateReceiver only when SettingsUtils.getSOU is true and always registers ScreenReceiver.
 * Above Nougat MR1 it posts a channel notification and enters the foreground. onDestroy
 * unregisters the receivers and starts the service again, and onStartCommand returns START_STICKY
 * so the system recreates it after a kill.
 */
package net.syrilio.callerid.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.syrilio.callerid.R;
import net.syrilio.callerid.receivers.PhoneStateReceiver;
import net.syrilio.callerid.receivers.ScreenReceiver;
import net.syrilio.callerid.ui.Main;
import net.syrilio.callerid.util.SettingsUtils;

public class MyService extends Service {
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private ScreenReceiver screenReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(getApplicationContext(), MyService.class);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent, so each onCreate schedules with a fresh one; when the service is already
        // running, the alarm's startService reaches only onStartCommand.
        pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC alarms do not wake the device, and an inexact repeat lets the system batch or delay
        // the 10000 ms (10 s) interval.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10000, pendingIntent);

        IntentFilter intentFilter = new IntentFilter();
        Log.e("Logs303", "MyService");
        // When this setting is false, phoneStateReceiver stays null, and onDestroy uses that null
        // to skip unregistering it.
        if(SettingsUtils.getSOU(getApplicationContext())){
            // For ordered broadcasts such as ACTION_NEW_OUTGOING_CALL, the highest possible
            // priority delivers to this receiver ahead of lower-priority ones.
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            phoneStateReceiver = new PhoneStateReceiver();

            registerReceiver(phoneStateReceiver, intentFilter);
        }

        // The screen-off receiver is registered on every path, so onDestroy unregisters it without
        // a null check.
        IntentFilter screenOffIntentFilter = new IntentFilter();
        screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenOffIntentFilter); // register screen off reciever

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Log.e("Logs303", "MyService 25");
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // Creating a channel with an ID that already exists does not duplicate it, so
                // repeated onCreate calls reuse this channel with badges and vibration turned off.
                String NOTIFICATION_CHANNEL_ID = "net.syrilio.callerid_notfication_N";
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(false);
                mChannel.enableVibration(false);
                mChannel.setVibrationPattern(new long[] { 0 });
                mNotificationManager.createNotificationChannel(mChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

                Intent nfIntent = new Intent(this, Main.class);
                nfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.allcon_is_enabled));
                builder.setSmallIcon(R.mipmap.ac_logo);
                Notification notification = builder.getNotification();
                // Notification ID 977 keeps the service in the foreground, which a service started
                // with startForegroundService must reach; this is skipped when the
                // NotificationManager is null.
                startForeground(977, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
        }
        unregisterReceiver(screenReceiver);
        // Passing true also removes the notification before the new start below.
        stopForeground(true);
        // Starting the service from its own onDestroy brings it straight back after a stop; from
        // API 26 the foreground start call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(getApplicationContext(), MyService.class);
            startForegroundService(i);
        }else{
            Intent i = new Intent(this, MyService.class);
            startService(i);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent if no start is pending.
        return Service.START_STICKY;
    }
}
