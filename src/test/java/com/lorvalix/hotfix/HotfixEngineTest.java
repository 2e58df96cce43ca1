/*
 * Robolectric tests that drive HotfixEngine.init end to end: a local HttpServer serves a fixed
 * patch body, a supplier hands init a HotPatchVO, and the tests then check the file under external
 * storage, the copy in the files directory and the saved PATCH_VERSION_NUM preference. The init
 * helper records the supplier's thread and joins it before any assertion, since the results appear
 * only after that thread finishes.
 */
package com.lorvalix.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * 通过HotfixEngine.init测试补丁的获取与保存
 */
@RunWith(RobolectricTestRunner.class)
public class HotfixEngineTest {
	private final byte[] PATCH = "patch-2".getBytes();
	private Context mContext;
	private HttpServer mServer;
	private String mUrl;
	private File mPatchFile;
	private SharedPreferences mPreferences;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binding port 0 lets the system pick a free port, which mUrl reads back after start.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/fix2.apatch", exchange -> {
			exchange.sendResponseHeaders(200, PATCH.length);
			exchange.getResponseBody().write(PATCH);
			exchange.close();
		});
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
		String appName = mContext.getPackageName();
		mPatchFile = new File(Environment.getExternalStorageDirectory(), appName + "/patch/fix2.apatch");
		mPreferences = mContext.getSharedPreferences(appName, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * 像应用一样调用init,等待请求补丁的线程结束
	 */
	private void init(HotPatchVO vo) throws Exception {
		Thread[] worker = new Thread[1];
		HotfixEngine.init(mContext, () -> {
			worker[0] = Thread.currentThread();
			return vo;
		});
		// Polls up to 50 times at 100 ms (about five seconds) for the supplier to run; if it never
		// does, worker[0] stays null and the join below throws, failing the test.
		for (int i = 0; i < 50 && worker[0] == null; i++) {
			Thread.sleep(100);
		}
		worker[0].join(5000);
	}

	@Test
	public void downloadsAndAddsNewPatch() throws Exception {
		init(new HotPatchVO(1, 2, mUrl + "fix2.apatch"));
		assertArrayEquals(PATCH, Files.readAllBytes(mPatchFile.toPath()));
		assertTrue(new File(mContext.getFilesDir(), "apatch/fix2.apatch").exists());
		assertEquals(2, mPreferences.getInt("PATCH_VERSION_NUM", 0));
	}

	@Test
	public void skipsPatchWhenNotNeededOrNotNewerOrNoStorageOrNotFound() throws Exception {
		// The steps share one preferences file and patch path, so each assertion also shows that
		// earlier steps left nothing behind.
		init(new HotPatchVO(0, 2, mUrl + "fix2.apatch"));
		assertNoPatch(0);

		init(new HotPatchVO(1, 2, mUrl + "missing.apatch"));
		assertNoPatch(0);

		// With storage removed, Utils.getStorageDirectory returns null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		init(new HotPatchVO(1, 2, mUrl + "fix2.apatch"));
		assertNoPatch(0);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A saved version of 2 equals the offered 2, so the patch is not newer and the value must
		// stay 2.
		mPreferences.edit().putInt("PATCH_VERSION_NUM", 2).commit();
		init(new HotPatchVO(1, 2, mUrl + "fix2.apatch"));
		assertNoPatch(2);
	}

	/**
	 * A savedVersion of 0 means no version was ever written, matching the getInt default.
	 */
	private void assertNoPatch(int savedVersion) {
		assertFalse(mPatchFile.exists());
		assertEquals(savedVersion, mPreferences.getInt("PATCH_VERSION_NUM", 0));
	}
}
