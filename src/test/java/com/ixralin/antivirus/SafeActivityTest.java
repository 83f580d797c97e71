/*
 * Tests SafeActivity opened with a given count in NUMBER_SCANNED_FILES_KEY. It covers the count
 * line's text, its hiding for SHOW_SAFE_ACTIVITY, and the two outcomes of the OK button.
 */
package com.ixralin.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeActivityTest {

	private SafeActivity open(int numberOfScannedFiles) {
		return Robolectric.buildActivity(SafeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SafeActivity.class)
						.putExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, numberOfScannedFiles))
				.setup().get();
	}

	@Test
	public void showsTheCountAndHidesItForMinusOne() {
		assertEquals("Scanned 5 apps. No threats found.", open(5).textviewScanned.getText()
				.toString());
		assertEquals(View.INVISIBLE, open(ScanTask.SHOW_SAFE_ACTIVITY).textviewScanned
				.getVisibility());
	}

	@Test
	public void okFinishesOrOffersToShareTheStoreLink() {
		boolean finished = false, shared = false;
		// A single OK click may either finish the activity or show a share dialog. The loop opens
		// up to 100 fresh activities and stops once it has seen both. If either outcome never
		// appears, the final assert fails.
		for (int i = 0; i < 100 && !(finished && shared); i++) {
			SafeActivity activity = open(1);
			activity.buttonOK.performClick();
			if (activity.isFinishing()) {
				finished = true;
				continue;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// The positive button starts an intent whose EXTRA_INTENT holds the ACTION_SEND intent
			// carrying the store link as text.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent send = shadowOf(activity).getNextStartedActivity()
					.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("http://play.google.com/store/apps/details?id=com.ixralin.antivirus",
					send.getStringExtra(Intent.EXTRA_TEXT));
			// Sharing leaves the activity open, unlike the other branch.
			assertFalse(activity.isFinishing());
			shared = true;
		}
		assertTrue(finished && shared);
	}
}
