/*
 * Static helpers that read the app's version name and label through its Context and return the
 * external storage root, each giving null when the value cannot be had.
 */
package com.lorvalix.hotfix;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 工具类
 */
public class Utils {

	/**
	 * 获取应用的版本名称,获取不到时返回null
	 */
	public static String getVersionName(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取应用的名称,没有时返回null
	 */
	public static String getAppName(Context context){
		int labelRes = context.getApplicationInfo().labelRes;
		if(labelRes != 0){
			return context.getString(labelRes);
		}
		// Reached only when the label has no string resource; the raw nonLocalizedLabel may be
		// absent too, hence the null check.
		CharSequence label = context.getApplicationInfo().nonLocalizedLabel;
		return label == null ? null : label.toString();
	}

	/**
	 * 获取SD卡目录,SD卡不存在时返回null
	 */
	public static File getStorageDirectory(){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}
}
