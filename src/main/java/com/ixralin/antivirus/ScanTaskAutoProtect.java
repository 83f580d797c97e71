/*
 * Scans only the packages queued on the application's shared stack, normally those PackageObserver
 * recorded as newly installed. It uses the same progress display, cloud lookup and result screens
 * as the full scan. doInBackground pops names until the stack is empty, so each queued package is
 * checked once and the stack is left drained. Non-clean results go into the shared malware list,
 * which the constructor clears first, and onPostExecute then routes to VirusDetectedActivity or
 * SafeActivity with the number of packages handled.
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

import java.util.Stack;

public class ScanTaskAutoProtect extends AsyncTask<Void, String, Integer> {

	ProgressBar progressBar;
	ImageView circle;
	ImageView appIcon;
	TextView textViewScanning;
	TextView textViewPercent;

	Context context;

	public static int MAX_NAME_LENGHT = 15;
	public static int MAX_APP_NAME = 20;

	/**
	 * This is the same string as ScanTask.NUMBER_SCANNED_FILES_KEY, so SafeActivity, which reads
	 * ScanTask's key, still finds the count.
	 */
	public static final String NUMBER_SCANNED_FILES_KEY = "number_scanned_files";
	public static final int SHOW_SAFE_ACTIVITY = -1;

	public static final String MALWARE_LIST_KEY = "malware_list_key";

	RotateAnimation rAnim;

	/**
	 * The flag is separate from ScanTask.isDone, so setting it stops only this loop, which checks
	 * it once per popped package.
	 */
	public static boolean isDone = false;
	int numberOfScannedFile;

	public ScanTaskAutoProtect(Context context, ProgressBar progressBar,
			ImageView circle, ImageView appIcon, TextView textView,
			TextView textViewPercent) {
		this.context = context;
		this.progressBar = progressBar;
		this.circle = circle;
		this.appIcon = appIcon;
		this.textViewScanning = textView;
		this.textViewPercent = textViewPercent;
		((CToolsApplication) context.getApplicationContext())
				.getMalwareListInfo().clear();
		isDone = false;
		numberOfScannedFile = 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		textViewScanning.setText("Initializing...");
		progressBar.setProgress(0);
		textViewPercent.setText("");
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

		try {
			final PackageManager pm = context.getPackageManager();

			Stack<String> stackPackageList = ((CToolsApplication) context
					.getApplicationContext()).getApplicationStackInfo();

			// An empty stack returns null, which onPostExecute turns into 1.
			if (stackPackageList == null || stackPackageList.size() == 0) {
				return null;
			}

			// The size is captured before popping so that percentages stay relative to the
			// original queue.
			int size = stackPackageList.size();
			while (!stackPackageList.isEmpty()) {

				numberOfScannedFile++;

				// stop scanning when the User stop this task
				if (ScanTaskAutoProtect.isDone)
					return numberOfScannedFile;

				String packageNameString = stackPackageList.pop();

				// If a queued app was removed before its turn, getPackageInfo throws
				// NameNotFoundException and the outer catch ends the whole scan with a toast.
				PackageInfo pinfo = pm.getPackageInfo(packageNameString, 0);

				// The percent uses the count after incrementing, so 3 queued packages show 33, 66
				// and 100.
				String percent = numberOfScannedFile * 100 / size + "";

				publishProgress(packageNameString, percent);

				// Unlike ScanTask, this loop skips system apps with no pause.
				if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {

					continue;
				}

				if (packageNameString.equals(context.getPackageName()))
					continue;

				String sha256FromFile = ScanUtils.getSHA256FromFile(
						packageNameString, context);

				CloudIRS cloudIRS = new CloudIRS(this.context, sha256FromFile);

				try {
					cloudIRS.start();
					// Waits at most TIME_OUT_SCANNING ms, then reads the MalwareInfo whether or
					// not the lookup thread has finished.
					cloudIRS.join(CloudIRS.TIME_OUT_SCANNING);
				} catch (InterruptedException e) {
					e.printStackTrace();

					continue;
				}

				MalwareInfo malwareInfo = cloudIRS.getMalwareInfo();

				// Only non-clean results get the label, icon and package name and are added to the
				// shared list.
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
		} catch (final Exception e) {
			// This thread has no Looper to toast from, so the main thread shows the message.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

		// Returns the number of packages popped, skipped system apps included, or the count
		// reached when an exception stopped the loop.
		return numberOfScannedFile;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onProgressUpdate(String... progress) {
		textViewPercent.setText(progress[1] + "%");

		// progress[1] is the whole-number percent produced above, and progress[0] is the popped
		// package name.
		int per = Integer.parseInt(progress[1]);
		progressBar.setProgress(per);

		final PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(progress[0], 0);
			String applicationName = pm.getApplicationLabel(ai) + "";

			// Labels over 15 characters are cut and marked with "..", so "Calculator Plus Pro"
			// shows as "Calculator Plus..".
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
		
		// A null result, which comes from an empty stack, is shown as 1 scanned app.
		if (result == null) result = 1;
		
		if (rAnim != null)
		{
			rAnim.reset();
			rAnim.cancel();
		}		
		
		if (progressBar != null)
		progressBar.setProgress(100);
		
		// Marks the scan finished, and the static flag stays true until the next task's
		// constructor resets it.
		isDone = true;

		if (((CToolsApplication) context.getApplicationContext())
				.getMalwareListInfo().size() > 0) {
			Intent i = new Intent(context,VirusDetectedActivity.class);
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
