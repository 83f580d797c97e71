/*
 * Application subclass that holds process-wide scan state: a list of detected malware that the
 * scan tasks fill and the result screens read, and a stack of newly installed package names that
 * the package receiver pushes and the auto-protect scan drains.
 */
package com.ixralin.antivirus;

import android.app.Application;

import java.util.ArrayList;
import java.util.Stack;

public class CToolsApplication extends Application {
	/**
	 * Each scan task's constructor clears this list before a new scan appends its findings.
	 */
	ArrayList<MalwareInfo> malwareListInfo = new ArrayList<MalwareInfo>();

	Stack<String> applicationStackInfo = new Stack<String>();

	/**
	 * @return the malwareListInfo
	 */
	public synchronized ArrayList<MalwareInfo> getMalwareListInfo() {
		return malwareListInfo;
	}

	/**
	 * @param malwareListInfo
	 *            the malwareListInfo to set
	 */
	public synchronized void setMalwareListInfo(
			ArrayList<MalwareInfo> malwareListInfo) {
		this.malwareListInfo = malwareListInfo;
	}

	/**
	 * @return the applicationStackInfo
	 */
	public synchronized Stack<String> getApplicationStackInfo() {
		return applicationStackInfo;
	}

	/**
	 * @param applicationStackInfo
	 *            the applicationStackInfo to set
	 */
	public synchronized void setApplicationStackInfo(
			Stack<String> applicationStackInfo) {
		this.applicationStackInfo = applicationStackInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
