/*
 * Starts the app's background service once the device finishes booting, picking the service and
 * the start call by API level: DaemonService up to KitKat Watch, MyService through Nougat MR1, and
 * MyService as a foreground service above that.
 */
package net.syrilio.callerid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.syrilio.callerid.services.DaemonService;
import net.syrilio.callerid.services.MyService;

public class BootBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent i;
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
				i = new Intent(context.getApplicationContext(), DaemonService.class);
			}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
				i = new Intent(context, MyService.class);
			}else{
				// From Oreo on, a service started from the background must be started as a
				// foreground service, so this branch starts it directly and returns.
				context.startForegroundService(new Intent(context, MyService.class));
				return;
			}

			context.startService(i);
		}
	}

}
