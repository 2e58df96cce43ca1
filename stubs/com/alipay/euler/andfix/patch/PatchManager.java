/*
 * AndFix 的 PatchManager 的替身(stand-in):没有仓库提供 AndFix,这里只写 HotfixEngine 调用的成员。
 * 它把补丁保存在应用私有目录 apatch 下,应用版本变化时清掉旧补丁;
 * 真正替换方法要靠 AndFix 的 native 代码,这里不重写,加载补丁只打日志。
 */
package com.alipay.euler.andfix.patch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public class PatchManager {
	private static final String TAG = "PatchManager";
	private static final String APP_VERSION = "app_version";
	private final File mPatchDir;
	private final SharedPreferences mPreferences;

	public PatchManager(Context context) {
		mPatchDir = new File(context.getFilesDir(), "apatch");
		mPreferences = context.getSharedPreferences("_andfix_", Context.MODE_PRIVATE);
	}

	/**
	 * 应用版本变化时删除已保存的补丁
	 */
	public void init(String appVersion) {
		mPatchDir.mkdirs();
		String old = mPreferences.getString(APP_VERSION, null);
		if(!Objects.equals(old, appVersion)) {
			for(File file : mPatchDir.listFiles()) {
				file.delete();
			}
			mPreferences.edit().putString(APP_VERSION, appVersion).commit();
		}
	}

	/**
	 * 加载所有已保存的补丁
	 */
	public void loadPatch() {
		for(File file : mPatchDir.listFiles()) {
			loadPatch(file);
		}
	}

	/**
	 * 把补丁复制到补丁目录并加载
	 */
	public void addPatch(String path) throws IOException {
		File src = new File(path);
		File dest = new File(mPatchDir, src.getName());
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		loadPatch(dest);
	}

	private void loadPatch(File file) {
		// In this stub loading only logs the name, whereas AndFix's PatchManager reads the patch
		// and replaces the patched methods.
		Log.d(TAG, "loadPatch " + file.getName());
	}
}
