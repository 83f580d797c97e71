package com.ixralin.antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import lookup.LookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: runs the app on Robolectric's phone as a user would. It starts the lookup
 * stand-in, installs the apps given in -Dapps, opens the launcher, taps Scan and prints what the
 * screens show. With -Dinstall it then installs that app while the app runs, prints the
 * notification, taps it and prints the auto-protect scan. The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		startLookup();
		String apps = System.getProperty("apps", "");
		for (String apk : apps.split(","))
			if (!apk.isEmpty())
				install(new File(apk));

		ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
		show(scan);
		if (!apps.isEmpty()) {
			System.out.println("> tap Scan");
			scan.buttonScan.performClick();
			show(open(await(scan)).get());
		}

		String apk = System.getProperty("install");
		if (apk != null) {
			System.out.println("> install " + apk);
			broadcastInstall(install(new File(apk)));
			Notification notification = shadowOf((NotificationManager) scan
					.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
			System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.get(Notification.EXTRA_TEXT) + "\n> tap it");
			notification.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			ScanActivity autoProtect = (ScanActivity) open(
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
			show(open(await(autoProtect)).get());
		}
	}

	/**
	 * Starts the lookup stand-in with its data file, once, and points CloudIRS at it.
	 */
	static void startLookup() throws Exception {
		if (System.getProperty("cloudirs.address") == null)
			System.setProperty("cloudirs.address",
					LookupServer.start(new File("stubs/lookup/known.tsv")));
	}

	/**
	 * Installs the file as a non-system app named after it.
	 *
	 * @return the package name
	 */
	static String install(File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = apk.getName().replaceFirst("\\.apk$", "");
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = info.packageName;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info.packageName;
	}

	/**
	 * Sends PACKAGE_ADDED as the system does: to each receiver that the manifest's full filter
	 * matches.
	 */
	static void broadcastInstall(String packageName) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
			context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the launcher and taps Scan.
	 *
	 * @return the result screen's intent
	 */
	static Intent scan() throws InterruptedException {
		ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
		scan.buttonScan.performClick();
		return await(scan);
	}

	/**
	 * Lets a scan run, printing its progress lines, until it starts the result screen.
	 *
	 * @return the result screen's intent
	 */
	static Intent await(ScanActivity scan) throws InterruptedException {
		String shown = "";
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread
				.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			String line = scan.textViewScanning.getText() + " " + scan.textViewPercent.getText();
			if (!line.equals(shown))
				System.out.println(shown = line);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
		}
		throw new AssertionError("The scan opened no result screen");
	}

	static ActivityController<? extends Activity> open(Intent intent)
			throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
	}

	static void show(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[" + activity.getClass().getSimpleName() + "]");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
