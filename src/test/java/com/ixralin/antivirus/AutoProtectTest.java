/*
 * Checks the auto-protect path on Robolectric. A PACKAGE_ADDED broadcast queues the new package in
 * the application's stack and posts a notification. Opening ScanActivity with the AUTOPROTECT
 * extra then scans that queue and starts a result screen. setUp starts the local lookup server so
 * CloudIRS can be answered. The Launch helpers install packages, broadcast installs and wait for
 * the scan's result screen.
 */
package com.ixralin.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoProtectTest {

	private CToolsApplication application;
	private NotificationManager notificationManager;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		Launch.startLookup();
		application = (CToolsApplication) RuntimeEnvironment.getApplication();
		notificationManager = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(notificationManager);
	}

	@Test
	public void installIsQueuedAndNotifiedOnce() {
		// Launch.install names the package after the file, so this installs "notes".
		Launch.broadcastInstall(Launch.install(new File("stubs/samples/notes.apk")));
		assertEquals("[notes]", application.getApplicationStackInfo().toString());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("notes was installed", notification.extras.getString(Notification.EXTRA_TITLE));

		// Clearing first lets the size check below see only what the next two broadcasts post.
		// Rebroadcasting an already queued package, or this app's own, must queue nothing and
		// notify nothing.
		notificationManager.cancelAll();
		Launch.broadcastInstall("notes");
		Launch.broadcastInstall(application.getPackageName());
		assertEquals("[notes]", application.getApplicationStackInfo().toString());
		assertEquals(0, notifications.size());
	}

	@Test
	public void notificationScansTheQueuedAppsToTheDetections() throws Exception {
		Launch.broadcastInstall(Launch.install(new File("stubs/samples/notes.apk")));
		Launch.broadcastInstall(Launch.install(new File("stubs/samples/fakeinst.apk")));

		// Sending the PendingIntent and idling the main looper makes Robolectric record the
		// ScanActivity start. The activity is then built from that same intent, so it carries the
		// AUTOPROTECT extra.
		notifications.getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(application).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), opened.getComponent().getClassName());
		Intent result = Launch.await(Robolectric.buildActivity(ScanActivity.class, opened).setup().get());

		assertEquals(VirusDetectedActivity.class.getName(), result.getComponent().getClassName());
		// Both queued packages are scanned and this app is not, unlike a full scan. Only fakeinst
		// is reported, and the scan empties the queue.
		assertEquals(2, result.getIntExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, 0));
		assertEquals(1, application.getMalwareListInfo().size());
		assertEquals("fakeinst", application.getMalwareListInfo().get(0).getPackageName());
		assertTrue(application.getApplicationStackInfo().isEmpty());
	}

	@Test
	public void packageRemovedAfterQueueingStillEndsOnAResultScreen() throws Exception {
		Launch.broadcastInstall(Launch.install(new File("stubs/samples/notes.apk")));
		// The package is removed after it was queued, so the scan cannot read it. It still ends on
		// SafeActivity, with a toast starting "Error ".
		shadowOf(application.getPackageManager()).removePackage("notes");

		Intent result = Launch.await(Robolectric.buildActivity(ScanActivity.class,
				new Intent(application, ScanActivity.class).putExtra(PackageObserver.AUTOPROTECT,
						PackageObserver.AUTOPROTECT_ID)).setup().get());
		assertEquals(SafeActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error "));
	}
}
