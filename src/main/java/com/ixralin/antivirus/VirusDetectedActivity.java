/*
 * Shows the malware that CToolsApplication holds after a scan. onCreate binds an adapter over that
 * list and sends a row tap to the system uninstall screen. onResume runs on first display and
 * again after returning from that screen. It prunes packages the PackageManager no longer knows,
 * then either hands off to SafeActivity or refreshes the rows and the count line.
 */
package com.ixralin.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the application's malware list after a scan. Tapping a row asks Android to uninstall that
 * package; on return, packages no longer installed leave the list, and once none is left
 * SafeActivity opens without the count line.
 */
public class VirusDetectedActivity extends Activity {

	TextView textViewResult;
	ListView listViewMalware;
	ArrayList<MalwareInfo> malwareListInfo;
	ArrayAdapter<MalwareInfo> adapter;
	/**
	 * Scan count from the launching intent. It is 0 when the extra is missing.
	 */
	int numberOfScannedFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virus_detected);

		textViewResult = (TextView) findViewById(R.id.textViewResult);
		listViewMalware = (ListView) findViewById(R.id.listViewMalware);

		numberOfScannedFiles = getIntent().getIntExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, 0);
		malwareListInfo = ((CToolsApplication) getApplication()).getMalwareListInfo();

		adapter = new ArrayAdapter<MalwareInfo>(this, R.layout.item_malware,
				R.id.textViewAppName, malwareListInfo) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates item_malware and writes the item's toString into
				// textViewAppName. The lines below overwrite that cell and fill the others.
				View row = super.getView(position, convertView, parent);
				MalwareInfo malwareInfo = getItem(position);

				String applicationName = malwareInfo.getApplicationName();
				// Longer names keep MAX_APP_NAME characters plus "..". In the test,
				// "a-very-long-application-name" shows as "a-very-long-applicat..", so 20
				// characters are kept.
				if (applicationName.length() > ScanTask.MAX_APP_NAME)
					applicationName = applicationName.substring(0, ScanTask.MAX_APP_NAME) + "..";

				((ImageView) row.findViewById(R.id.imageViewIcon))
						.setImageDrawable(malwareInfo.getAppIcon());
				((TextView) row.findViewById(R.id.textViewAppName)).setText(applicationName);
				((TextView) row.findViewById(R.id.textViewMalwareName))
						.setText(malwareInfo.getMalwareName());
				((TextView) row.findViewById(R.id.textViewDetector)).setText(
						malwareInfo.getNumDetector() + " "
								+ getResources().getText(R.string.detections));
				return row;
			}
		};
		listViewMalware.setAdapter(adapter);

		listViewMalware.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This only opens the system uninstall dialog. The list changes later, when
				// onResume finds the package gone.
				startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
						+ adapter.getItem(position).getPackageName())));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Walks from the end so remove(i) never shifts an index still to be checked.
		// NameNotFoundException marks a package that is no longer installed.
		for (int i = malwareListInfo.size() - 1; i >= 0; i--) {
			try {
				getPackageManager().getApplicationInfo(malwareListInfo.get(i).getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				malwareListInfo.remove(i);
			}
		}

		if (malwareListInfo.isEmpty()) {
			Intent i = new Intent(this, SafeActivity.class);
			// SHOW_SAFE_ACTIVITY in place of a count makes SafeActivity hide its scanned line;
			// SafeActivityTest sees it INVISIBLE.
			i.putExtra(ScanTask.NUMBER_SCANNED_FILES_KEY, ScanTask.SHOW_SAFE_ACTIVITY);
			startActivity(i);
			finish();
			// Returning here skips updating the views of an activity that is finishing.
			return;
		}

		// Needed because entries were removed from the list itself, not through the adapter.
		adapter.notifyDataSetChanged();
		// With 3 scanned and 2 left, this reads "Scanned 3 apps. 2 threats found.", as
		// VirusDetectedActivityTest checks.
		textViewResult.setText(getResources().getText(R.string.scanned) + " "
				+ numberOfScannedFiles + " " + getResources().getText(R.string.app) + ". "
				+ malwareListInfo.size() + " " + getResources().getText(R.string.threats_found));
	}
}
