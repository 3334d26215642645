package com.fenlerel.licensing.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the maker's licensing library, which can't be had: it answers unpaid
 * (licenseType, versionType and mode are not 2). Nothing in the app sets it; only a test may
 * set licenseType to 2 on the LicenseInfo it hands out, and the other values follow it.
 */
public class AppSettings {

	public static class LicenseInfo {
		public int licenseType = 0;
		public String packageName = null;
	}

	private static final LicenseInfo licenseInfo = new LicenseInfo();

	public int mode;
	public int versionType;

	public static LicenseInfo getLicenseInfo(Context context) {
		return licenseInfo;
	}

	public static AppSettings getInstance(Context context) {
		AppSettings settings = new AppSettings();
		settings.mode = licenseInfo.licenseType;
		settings.versionType = licenseInfo.licenseType;
		return settings;
	}

	public static void openStorePage(Activity activity, LicenseInfo info) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.packageName)));
	}
}
