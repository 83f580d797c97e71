/*
 * Drives VirusDetectedActivity through a full scan that flags two copies of the same APK, then
 * through uninstalling both. Each copy sits in a temporary folder under its own file name, which
 * Launch.install turns into the package name and label. One name is long enough to be shortened in
 * its row. Removing a package from the shadow PackageManager and cycling pause and resume plays
 * the part of returning from the system uninstall screen.
 */
package com.ixralin.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VirusDetectedActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String installBadCopy(String name) throws Exception {
		File apk = new File(folder.getRoot(), name + ".apk");
		// Same bytes give the same SHA-256 and lookup result under a different package name.
		Files.copy(new File("stubs/samples/fakeinst.apk").toPath(), apk.toPath());
		return Launch.install(apk);
	}

	@Test
	public void listsDetectionsUninstallsThemAndEndsSafe() throws Exception {
		Launch.startLookup();
		String longName = installBadCopy("a-very-long-application-name");
		String shortName = installBadCopy("flashlight");
		ActivityController<VirusDetectedActivity> controller = Robolectric.buildActivity(
				VirusDetectedActivity.class, Launch.scan()).setup();
		VirusDetectedActivity activity = controller.get();
		// Idling lets the ListView lay out its rows, so getChildCount sees them.
		shadowOf(Looper.getMainLooper()).idle();

		// 3 counts this app plus the two copies.
		assertEquals("Scanned 3 apps. 2 threats found.", activity.textViewResult.getText().toString());
		ListView list = activity.listViewMalware;
		assertEquals(2, list.getChildCount());
		String rows = "";
		for (int i = 0; i < 2; i++)
			rows += ((TextView) list.getChildAt(i).findViewById(R.id.textViewAppName)).getText() + ";";
		assertTrue(rows, rows.contains("a-very-long-applicat..;") && rows.contains("flashlight;"));

		shadowOf(list).performItemClick(0);
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// Row order isn't assumed. The first row's package is read back, and the other one is
		// picked from it below.
		String first = ((MalwareInfo) list.getItemAtPosition(0)).getPackageName();
		assertEquals("package:" + first, delete.getDataString());

		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.removePackage(first);
		// Pause then resume reruns onResume, which drops the removed package and leaves one row.
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());

		packageManager.removePackage(first.equals(longName) ? shortName : longName);
		controller.pause().resume();
		Intent safe = shadowOf(activity).getNextStartedActivity();
		assertEquals(SafeActivity.class.getName(), safe.getComponent().getClassName());
		// With the last package gone, onResume starts SafeActivity with SHOW_SAFE_ACTIVITY and
		// finishes itself.
		assertEquals(ScanTask.SHOW_SAFE_ACTIVITY, safe.getIntExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, 0));
		assertTrue(activity.isFinishing());
	}
}
