/*
 * Returns the app's versionCode as the package manager reports it, or -1 when the package lookup
 * fails.
 */
package com.obmefen.Walnut2.database;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用的版本信息
 */
public class Config {

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
