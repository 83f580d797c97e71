/*
 * Broadcast receiver that queues the package named in an incoming intent on the application's
 * shared stack. It then posts a notification that opens ScanActivity with the auto-protect extra.
 * Its own package and names already on the stack are ignored, so repeat broadcasts do not queue
 * the same app twice. Queued names wait there until the auto-protect scan pops them.
 */
package com.ixralin.antivirus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class PackageObserver extends BroadcastReceiver {

	public static String AUTOPROTECT = "autoprotect";
	public static int AUTOPROTECT_ID = 1;

	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			Uri data = intent.getData();
			
			// For a package: URI, the scheme-specific part is the package name.
			String packageNameString = data.getEncodedSchemeSpecificPart();

			if (!((CToolsApplication) context.getApplicationContext())
					.getApplicationStackInfo().contains(packageNameString) && !packageNameString.equals(context.getPackageName())) {
				((CToolsApplication) context.getApplicationContext())
						.getApplicationStackInfo().push(packageNameString);

				String applicationName;
				try {
					final PackageManager pm = context.getPackageManager();
					ApplicationInfo ai = pm.getApplicationInfo(
							packageNameString, 0);
					applicationName = pm.getApplicationLabel(ai)+ "";
				} catch (Exception e) {
					// When the label lookup fails, the notification title falls back to the raw
					// package name.
					applicationName = packageNameString;
				}

				String title = applicationName + " "
						+ context.getResources().getText(R.string.was_installed);
				String content = "" + context.getResources().getText(R.string.click_to_auto_scan);

				// 001 is an octal literal equal to 1, and reusing one id makes each new install
				// replace the previous notification.
				int mNotificationId = 001;
				Intent resultIntent = new Intent(context, ScanActivity.class);	
				resultIntent.putExtra(AUTOPROTECT, AUTOPROTECT_ID);
				// SINGLE_TOP reuses a ScanActivity already at the top of the task instead of
				// creating another.
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pi = PendingIntent.getActivity(context, 0,
						resultIntent, 0);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(title).setContentText(content)
						.setAutoCancel(true).setContentIntent(pi);
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(mNotificationId, mBuilder.build());
			}
		}
	}
}
