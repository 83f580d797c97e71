/*
 * Background scan of every installed package, driven from a UI that passes in its progress
 * widgets. The constructor clears the application's shared malware list and resets the static
 * isDone flag. doInBackground walks the package list, hashes each non-system app other than this
 * one, checks it with a CloudIRS thread and appends non-clean results to that list, while
 * onProgressUpdate shows the current app and percentage. onPostExecute opens VirusDetectedActivity
 * when the list is non-empty and SafeActivity otherwise, passing the scanned count.
 */
package com.ixralin.antivirus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ScanTask extends AsyncTask<Void, String, Integer> {

	ProgressBar progressBar;
	ImageView circle;
	ImageView appIcon;
	TextView textViewScanning;
	TextView textViewPercent;

	Context context;

	public static int MAX_NAME_LENGHT = 15;
	public static int MAX_APP_NAME = 20;

	public static final String NUMBER_SCANNED_FILES_KEY = "number_scanned_files";
	public static final int SHOW_SAFE_ACTIVITY = -1;

	public static final String MALWARE_LIST_KEY = "malware_list_key";



	RotateAnimation rAnim;

	/**
	 * Because the flag is static, any code can set it to stop a running scan. The loop checks it
	 * once per package and returns the count so far, and the flag also becomes true when a scan
	 * completes.
	 */
	public static boolean isDone = false;
	int numberOfScannedFile;

	public ScanTask(Context context, ProgressBar progressBar, ImageView circle,
			ImageView appIcon, TextView textView, TextView textViewPercent) {
		this.context = context;
		this.progressBar = progressBar;
		this.circle = circle;
		this.appIcon = appIcon;
		this.textViewScanning = textView;
		this.textViewPercent = textViewPercent;
		((CToolsApplication) context.getApplicationContext()).getMalwareListInfo().clear();
		isDone = false;
		numberOfScannedFile = 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		textViewScanning.setText("Initializing...");
		progressBar.setProgress(0);
		textViewPercent.setText("");
		// Spins the circle about its own centre, one full turn per second, until onPostExecute
		// cancels it.
		rAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rAnim.setRepeatMode(Animation.RESTART);
		rAnim.setDuration(1000);
		rAnim.setRepeatCount(Animation.INFINITE);
		circle.startAnimation(rAnim);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Integer doInBackground(Void... params) {

		List<PackageInfo> packInfos = null;
		try {
			final PackageManager pm = context.getPackageManager();
			packInfos = pm.getInstalledPackages(0);

			if (packInfos == null || packInfos.size() == 0) {
				return null;
			}

			for (int i = 0; i < packInfos.size(); i++) {
				
				numberOfScannedFile ++;
				// stop scanning when the User stop this task
				if (ScanTask.isDone)
					return numberOfScannedFile;

				PackageInfo pinfo = packInfos.get(i);

				String packageNameString = pinfo.applicationInfo.packageName;
				// The percent is computed from the index before the item is processed, so with 3
				// packages the bar shows 0, 33 and 66, and only onPostExecute sets 100.
				String percent = (i * 100) / packInfos.size() + "";

				publishProgress(packageNameString, percent);

				// System apps are neither hashed nor looked up, but each one still costs a 200 ms
				// pause.
				if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}

					continue;
				}

				if (packageNameString.equals(context.getPackageName()))
					continue;

				String sha256FromFile = ScanUtils.getSHA256FromFile(
						packageNameString, context);

				CloudIRS cloudIRS = new CloudIRS(this.context, sha256FromFile);

				try {
					cloudIRS.start();
					// Waits at most TIME_OUT_SCANNING ms (10000 by default) for the lookup, then
					// reads the MalwareInfo whether or not the thread has finished.
					cloudIRS.join(CloudIRS.TIME_OUT_SCANNING);
				} catch (InterruptedException e) {
					e.printStackTrace();

					continue;
				}

				MalwareInfo malwareInfo = cloudIRS.getMalwareInfo();

				// Only non-clean results are kept, and they get the app's label, icon and package
				// name before joining the shared list that the result screens read.
				if (malwareInfo.getMaliciousCode() != MalwareInfo.CLEAN) {
					ApplicationInfo ai = pm.getApplicationInfo(
							packageNameString, 0);
					String applicationName = pm.getApplicationLabel(ai)
							+ "";
					malwareInfo.setApplicationName(applicationName);

					Drawable appIcon = pm.getApplicationIcon(ai);
					malwareInfo.setAppIcon(appIcon);
					malwareInfo.setPackageName(packageNameString);

					((CToolsApplication) context.getApplicationContext())
							.getMalwareListInfo().add(malwareInfo);
				}
			}
			// A full pass returns the total package count, which includes skipped system apps and
			// this app itself.
			return packInfos.size();
		} catch (final Exception e) {
			// This thread has no Looper to toast from, so the main thread shows the message.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}
				
		// Reached after an exception, returning how many packages had been counted when it
		// occurred.
		return numberOfScannedFile;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onProgressUpdate(String... progress) {
		textViewPercent.setText(progress[1] + "%");

		// progress[0] holds the package name and progress[1] the whole-number percent string from
		// doInBackground.
		int per = Integer.parseInt(progress[1]);
		progressBar.setProgress(per);

		final PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(progress[0], 0);
			String applicationName = pm.getApplicationLabel(ai) + "";

			// Long labels are cut to MAX_NAME_LENGHT characters plus "..", so "Calculator Plus
			// Pro" becomes "Calculator Plus..".
			if (applicationName.length() > MAX_NAME_LENGHT)
				applicationName = applicationName
						.substring(0, MAX_NAME_LENGHT)
						+ "..";

			textViewScanning
					.setText(context.getResources().getText(R.string.scanning)
							+ " " + applicationName);

			Drawable appIcon = pm.getApplicationIcon(ai);

			if (appIcon != null) {
				this.appIcon.setImageDrawable(appIcon);
				Animation animBounce = AnimationUtils.loadAnimation(context,
						R.anim.zoomin);
				this.appIcon.startAnimation(animBounce);

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		rAnim.reset();
		rAnim.cancel();
		progressBar.setProgress(100);
		isDone = true;

		if (((CToolsApplication) context.getApplicationContext())
				.getMalwareListInfo().size() > 0) {
			Intent i = new Intent(context,VirusDetectedActivity.class);
			// NEW_TASK lets the activity start from a context that need not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(NUMBER_SCANNED_FILES_KEY,result.intValue());
			context.startActivity(i);
		}else {
			Intent i = new Intent(context,SafeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(NUMBER_SCANNED_FILES_KEY,result.intValue());
			context.startActivity(i);
		}
	}

}
