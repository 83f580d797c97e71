/*
 * Screen shown after a scan finds nothing, reporting how many apps were checked. The count arrives
 * under ScanTask.NUMBER_SCANNED_FILES_KEY, and the value SHOW_SAFE_ACTIVITY hides the text
 * instead. Pressing OK either closes the screen, possibly after an interstitial ad, or asks the
 * user to share the app's store link.
 */
package com.ixralin.antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

import java.util.Random;

public class SafeActivity extends Activity {

	TextView textviewScanned;
	Button buttonOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe);

		textviewScanned = (TextView) findViewById(R.id.textViewScanned);
		buttonOK = (Button) findViewById(R.id.btn_OK);

		// Stays 0 when the intent has no extras, and the last branch then shows a count of 0.
		int numberOfScannedFiles = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			numberOfScannedFiles = extras.getInt(ScanTask.NUMBER_SCANNED_FILES_KEY);
		}

		// The first and last branches build the same message. Only SHOW_SAFE_ACTIVITY (-1) hides
		// it, and any other value, including 0, is shown as a count.
		if (numberOfScannedFiles > 1) {
			textviewScanned.setText(getResources().getText(R.string.scanned)
					+ " " + numberOfScannedFiles + " "
					+ getResources().getText(R.string.app) + "."
					+ getResources().getText(R.string.no_virus_found));
		} else if (numberOfScannedFiles == ScanTask.SHOW_SAFE_ACTIVITY) {
			textviewScanned.setVisibility(View.INVISIBLE);
		} else {
			textviewScanned.setText(getResources().getText(R.string.scanned)
					+ " " + numberOfScannedFiles + " "
					+ getResources().getText(R.string.app) + "."
					+ getResources().getText(R.string.no_virus_found));
		}

		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Random rand = new Random();

				// nextInt(3) yields 0, 1 or 2, so about two clicks in three take the ad path and
				// one in three opens the share dialog.
				int n = rand.nextInt(3);

				if (n != 0) {
					// With no interstitial loaded the screen closes at once; otherwise it closes
					// only when the ad's callback confirms.
					if (MobileCore.isInterstitialReady()) {

						MobileCore.showInterstitial(SafeActivity.this,
								new CallbackResponse() {

									@Override
									public void onConfirmation(
											CallbackResponse.TYPE arg0) {
										SafeActivity.this.finish();
									}
								});

					} else {
						SafeActivity.this.finish();
					}
				} else {
					// The share path never finishes the activity, so after either dialog button
					// the user stays here and can press OK again.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							SafeActivity.this);

					alertDialogBuilder.setTitle(R.string.app_name);

					alertDialogBuilder
							.setMessage(R.string.share_app_recomended)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Any failure while starting the chooser is swallowed,
											// leaving the user on this screen.
											try {
												dialog.dismiss();

												Intent sharingIntent = new Intent(
														Intent.ACTION_SEND);
												sharingIntent.setType("text/plain");
												String shareBody = "http://play.google.com/store/apps/details?id="
														+ getPackageName();
												sharingIntent
														.putExtra(
																android.content.Intent.EXTRA_SUBJECT,
																"Best Antivirus For Android");
												sharingIntent
														.putExtra(
																android.content.Intent.EXTRA_TEXT,
																shareBody);
												startActivity(Intent
														.createChooser(
																sharingIntent,
																"Share via"));
											} catch (Exception e) {
											}
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				}
			}
		});
	}
}
