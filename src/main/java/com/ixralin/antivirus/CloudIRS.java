/*
 * Looks up one app's SHA-256 hash on a remote analysis web page and turns the result into a
 * MalwareInfo. A scan task builds it with a hash, starts the thread, joins it with
 * TIME_OUT_SCANNING and then reads getMalwareInfo. The fields are filled only when the page parses
 * and reports enough detectors; otherwise the object stays as first built.
 */
package com.ixralin.antivirus;

import android.content.Context;
import android.util.Base64;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CloudIRS extends Thread {
	private MalwareInfo malwareInfo = new MalwareInfo();
	private String sha256;
	private String address;
	public static int TIME_OUT_SCANNING = 10000;

	public CloudIRS(Context context, String sha256) {
		this.sha256 = sha256;
		byte[] valueDecoded = Base64.decode(
				"CxsZXhBOQEAbWRZAAgAEHAEBHBcOAQAAGwJACUBOCB0FE0Y=", Base64.DEFAULT);
		address = ScanUtils.xorMessage(new String(valueDecoded), context);
		// When the "cloudirs.address" system property is set, it replaces the decoded base
		// address.
		address = System.getProperty("cloudirs.address", address);
	}

	/**
	 * @return the malwareInfo
	 */
	public MalwareInfo getMalwareInfo() {
		return malwareInfo;
	}

	@Override
	public void run() {
		try {
			String url = address + sha256 + "/analysis/";

			Document doc = Jsoup
					.connect(url)
					.header("accept",
							"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
					.header("accept-language", "en-US,en;q=0.8")
					.timeout(TIME_OUT_SCANNING).get();

			// The page must hold at least two tbody elements: the first with label and value
			// cells, the second with per-engine names. With fewer, get(1) throws and the catch
			// leaves malwareInfo unchanged.
			Elements tbody = doc.select("tbody");
			Element generalClass = tbody.first();
			Element virusNameClass = tbody.get(1);
			Elements tagtd = generalClass.getElementsByTag("td");

			String previousCellText = "";
			String fileName = "";
			String cellText = "";
			int numberOfDetector = 0;
			// Each value cell follows its label cell, so the loop remembers the previous cell. A
			// ratio such as "12 / 57" becomes "12 " before the "/", and 12 once its spaces are
			// removed.
			for (Element e : tagtd) {
				cellText = e.text();
				if (previousCellText.equals("File name:")) {
					fileName = cellText;
				} else if (previousCellText.equals("Detection ratio:")) {
					int index = cellText.indexOf("/");
					if (index > 0) {
						String ratio = cellText.substring(0, index);
						numberOfDetector = Integer.parseInt(ratio.replaceAll(" ", ""));
					}
				}
				previousCellText = cellText;
			}

			if (numberOfDetector < MalwareInfo.MIN_DECTECTOR)
				return;

			tagtd = virusNameClass.getElementsByTag("td");
			String malwareName = "";
			for (Element e : tagtd) {
				// The name comes from the first cell whose HTML carries the "ltr text-red" marker.
				if (e.outerHtml().contains("ltr text-red")) {
					malwareName = e.text();
					break;
				}
			}
			malwareInfo.setFileName(fileName);
			malwareInfo.setMaliciousCode(MalwareInfo.MALICIOUS_ANDROID_VT);
			malwareInfo.setMalwareName(malwareName);
			malwareInfo.setNumDetector(numberOfDetector);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
