/*
 * Runs full scans on Robolectric against the local lookup server and checks where each ends. A
 * detected package leads to VirusDetectedActivity and nothing flagged leads to SafeActivity. An
 * unreadable app file leads to SafeActivity with an error toast. The last test calls CloudIRS
 * directly and checks the detection threshold on the MalwareInfo it returns.
 */
package com.ixralin.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void startLookup() throws Exception {
		// Launch.startLookup starts the server only while cloudirs.address is unset, so later
		// tests reuse the first server.
		Launch.startLookup();
	}

	@Test
	public void fullScanListsTheKnownBadApp() throws Exception {
		Launch.install(new File("stubs/samples/fakeinst.apk"));
		Launch.install(new File("stubs/samples/notes.apk"));

		Intent result = Launch.scan();
		assertEquals(VirusDetectedActivity.class.getName(), result.getComponent().getClassName());
		// This app and the two installed ones.
		assertEquals(3, result.getIntExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, 0));
		ArrayList<MalwareInfo> found = ((CToolsApplication) RuntimeEnvironment.getApplication())
				.getMalwareListInfo();
		assertEquals(1, found.size());
		assertEquals("fakeinst", found.get(0).getApplicationName());
		assertEquals("Android.Trojan.FakeInst", found.get(0).getMalwareName());
		assertEquals(12, found.get(0).getNumDetector());
	}

	@Test
	public void fullScanOfCleanAppsOpensSafeActivity() throws Exception {
		Launch.install(new File("stubs/samples/notes.apk"));

		Intent result = Launch.scan();
		assertEquals(SafeActivity.class.getName(), result.getComponent().getClassName());
		// The installed app plus this app itself.
		assertEquals(2, result.getIntExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, 0));
	}

	@Test
	public void unreadableAppFileEndsTheScanWithAnError() throws Exception {
		// The package's sourceDir is stubs/samples/missing.apk. The scan cannot read it, yet still
		// reaches SafeActivity and toasts a message starting "Error ".
		Launch.install(new File("stubs/samples/missing.apk"));

		Intent result = Launch.scan();
		assertEquals(SafeActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error "));
	}

	private MalwareInfo lookUp(String sha256) throws InterruptedException {
		// CloudIRS runs as a thread. start then join waits for its lookup before getMalwareInfo is
		// read.
		CloudIRS cloudIRS = new CloudIRS(RuntimeEnvironment.getApplication(), sha256);
		cloudIRS.start();
		cloudIRS.join();
		return cloudIRS.getMalwareInfo();
	}

	@Test
	public void cloudIRSFlagsOnlyHashesWithEnoughDetections() throws Exception {
		// 2 of 57 engines (stubs/lookup/known.tsv)
		assertEquals(MalwareInfo.CLEAN, lookUp(
				"d45928fd48ad4b70fe89e5311bef61f2514936776555b61a63222a601f38458f").getMaliciousCode());

		// MIN_DECTECTOR (3) of 57
		MalwareInfo edge = lookUp("cd02dd11cf2684dc5e77ec142e6b3e4fbf1fccc3610ec3729c02eb9cc30b4f31");
		// Exactly MIN_DECTECTOR detections already counts as malicious, while 2 stays CLEAN, so
		// the rule is "at least MIN_DECTECTOR".
		assertEquals(MalwareInfo.MALICIOUS_ANDROID_VT, edge.getMaliciousCode());
		assertEquals("Riskware.SmsPay", edge.getMalwareName());
		assertEquals(MalwareInfo.MIN_DECTECTOR, edge.getNumDetector());

		// Unknown: 404
		assertEquals(MalwareInfo.CLEAN, lookUp(
				"0000000000000000000000000000000000000000000000000000000000000000").getMaliciousCode());
	}
}
