/*
 * Hosts the scan screen. The Scan button starts a full ScanTask. An intent whose
 * PackageObserver.AUTOPROTECT extra equals AUTOPROTECT_ID starts a ScanTaskAutoProtect instead,
 * whether it launches the activity or reaches it later through onNewIntent. Both tasks share the
 * same progress views, so each needs them bound first.
 */
package com.ixralin.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The launcher. Scan starts a full ScanTask; opened from PackageObserver's notification with the
 * AUTOPROTECT extra, it scans the queued packages at once with ScanTaskAutoProtect.
 */
public class ScanActivity extends Activity {

	ProgressBar progressBar;
	ImageView circle;
	ImageView appIcon;
	TextView textViewScanning;
	TextView textViewPercent;
	Button buttonScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		circle = (ImageView) findViewById(R.id.circle);
		appIcon = (ImageView) findViewById(R.id.appIcon);
		textViewScanning = (TextView) findViewById(R.id.textViewScanning);
		textViewPercent = (TextView) findViewById(R.id.textViewPercent);
		buttonScan = (Button) findViewById(R.id.btn_scan);

		buttonScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ScanTask(ScanActivity.this, progressBar, circle, appIcon,
						textViewScanning, textViewPercent).execute();
			}
		});

		// Runs after the views are bound because the auto-protect task is handed them. A plain
		// launch carries no extra and gets the default 0.
		autoProtect(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs when the activity already exists and receives another intent. getIntent() still
		// returns the old one, so the new intent is checked directly.
		autoProtect(intent);
	}

	private void autoProtect(Intent intent) {
		if (intent.getIntExtra(PackageObserver.AUTOPROTECT, 0) == PackageObserver.AUTOPROTECT_ID) {
			new ScanTaskAutoProtect(this, progressBar, circle, appIcon,
					textViewScanning, textViewPercent).execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops a running scan at its next package.
		ScanTask.isDone = true;
		// Both flags are static, so this reaches whichever task of each kind is running.
		ScanTaskAutoProtect.isDone = true;
	}
}
