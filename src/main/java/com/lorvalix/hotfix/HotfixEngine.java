/*
 * Applies hot-fix patches through PatchManager from one shared instance. init first loads the
 * patches already added, then starts a worker thread that asks the given HotPatchManager for patch
 * info. If a patch is flagged and its version is above the one kept in SharedPreferences, the file
 * is downloaded under the storage directory and passed to PatchManager.addPatch, and then the new
 * version is saved. init must run first, because it sets every field the thread reads.
 */
package com.lorvalix.hotfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alipay.euler.andfix.patch.PatchManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 用于管理修复补丁
 */
public class HotfixEngine {
	private final String TAG = "HotfixEngine";
	/**
	 * Key for the last applied patch version. When it is absent the value reads as 0, so any
	 * server version of 1 or more counts as newer.
	 */
	private final String FIELD_NAME = "PATCH_VERSION_NUM";		//sharedPreferences的字段名
	private final int CODE_NEED_PATCH = 1;					//服务器返回有补丁
	private String mAppName;
	private PatchManager mPatchManager;
	private HotPatchManager mHotPatchManager;
	private SharedPreferences preferences;
	
	/**
	 * Created eagerly; each init call reuses this instance and overwrites its fields.
	 */
	private static HotfixEngine instance = new HotfixEngine();
	private HotfixEngine(){}
	
	/**
	 * 获取Patch补丁包并更新代码
	 * @param context
	 * @param manager		用于从服务器获取patch补丁信息
	 */
	public static void init(Context context,HotPatchManager manager){
		instance.initAndRequest(context, manager);
	}
	
	/**
	 * 获取Patch补丁包并更新代码
	 * @param manager
	 */
	private void initAndRequest(Context context,HotPatchManager manager){
		mPatchManager = new PatchManager(context);
		mPatchManager.init(Utils.getVersionName(context));
		// Patches that were already added are loaded on the calling thread, before any network
		// work starts.
		mPatchManager.loadPatch();
		mAppName = Utils.getAppName(context);
		// Falls back to the package name, so the preferences file and the download folder always
		// have a name.
		if(mAppName == null){
			mAppName = context.getPackageName();
		}
		this.mHotPatchManager = manager;
		preferences = context.getSharedPreferences(mAppName, Context.MODE_PRIVATE);
		// The request runs off the calling thread, so init returns before any download happens.
		new Thread(requestPatchRunnable).start();
	}

	/**
	 * 请求服务器获取补丁
	 */
	private Runnable requestPatchRunnable = new Runnable(){
		@Override
		public void run() {
			// Any failure, including one from getHotPatch, is only printed. The stored version
			// stays the same, so the next init tries again.
			try {
				HotPatchVO hotPatchVO = mHotPatchManager.getHotPatch();
				//匹配当前版本代码,版本号如果大于当前修复版本号,那么更新
				if(hotPatchVO.getNeedPatch() == CODE_NEED_PATCH &&
						hotPatchVO.getVersionNum() > preferences.getInt(FIELD_NAME, 0)){
					// Reached only when the flag is 1 and the version is newer. For example, with
					// 3 stored, server version 4 is fetched, while server version 3 is skipped.
					downAndFix(hotPatchVO.getPatchFileUrl(), hotPatchVO.getVersionNum());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};

	/**
	 * @param patchFileUrl
	 * 		补丁地址 
	 */
	private void downAndFix(String patchFileUrl,int versionNum) throws Exception{
		//检测SD卡是否存在
		File sdCardDir = Utils.getStorageDirectory();
		// With no storage directory the patch is skipped and no version is stored.
		if(sdCardDir == null){
			return;
		}
		//定义保存文件的目录路径
		String saveDirPath = sdCardDir + File.separator +
				mAppName + File.separator +
				"patch";
		//创建保存文件的目录
		File dir = new File(saveDirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		//获取保存文件的名称
		int pos = patchFileUrl.lastIndexOf(File.separator);
		// Takes the text after the last separator, e.g. a/b/p1.apatch gives p1.apatch. If there is
		// no separator, pos is -1 and the whole URL is used.
		String patchFileName = patchFileUrl.substring(pos + 1);
		//下载文件
		File localPatchFile = downloadFile(patchFileUrl, saveDirPath, patchFileName);
		// Null means the download or the write failed, so nothing is added.
		if(localPatchFile != null){
			addPatch(localPatchFile,versionNum);
		}
	}

	/**
	 * @param localPatchFile
	 * 		下载的Patch文件
	 */
	private void addPatch(File localPatchFile,int versionNum) {
		try {
			mPatchManager.addPatch(localPatchFile.getAbsolutePath());
			Log.d(TAG, "addNewPatch Success");
			
			// The version is recorded only after addPatch returns without an IOException.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(FIELD_NAME, versionNum);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从url下载文件并保存在sd卡
	 * @param urlStr
	 * 		url地址
	 * @param saveDirPath
	 * 		保存的目录路径
	 * @param fileName
	 * 		保存的文件名
	 */
	private File downloadFile(String urlStr,String saveDirPath,String fileName)throws Exception{
		InputStream inputStream = null;
		File resultFile = null;
		try{
			inputStream = getInputStreamFromUrl(urlStr);
			// Exceptions are caught here, so the caller gets null instead of an exception.
			resultFile = write2SDFromInput(saveDirPath,fileName,inputStream);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultFile;
	}
	
	/**
	 * 从url请求获取输入流
	 * @param urlStr
	 * 		url地址
	 * @return
	 * 		输入流
	 * @throws IOException
	 * 		io操作时抛出该异常
	 */
	private InputStream getInputStreamFromUrl(String urlStr) throws IOException{
		URL url = new URL(urlStr);  
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection(); 
		// Reads time out after 10 s and connecting after 3 s. A timeout surfaces as an IOException
		// that downloadFile catches.
		urlConn.setReadTimeout(10 * 1000);
		urlConn.setConnectTimeout(3 * 1000);
		return urlConn.getInputStream();
	}
	
	/**
	 * 获取输入流中的字节,写入到本地文件
	 * @param saveDir
	 * 		保存的目录路径
	 * @param fileName
	 * 		文件名称
	 * @param input
	 * 		输入流
	 */
	private File write2SDFromInput(String saveDir,String fileName,InputStream input){
		File file = null;
		FileOutputStream output = null;

		try {
            file = new File(saveDir + File.separator + fileName);
            // If a file with this name already exists, the stream below overwrites it.
            file.createNewFile();
            //写到本地文件
            output = new FileOutputStream(file);
            int count = -1;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            while((count = input.read(buffer)) != -1){
            	output.write(buffer,0,count);
            }
            output.flush();
        }catch(IOException e){
        	e.printStackTrace();
        	// Returning null on a write error keeps addPatch from running on a partial file.
        	file = null;
        }finally{
        	try{
        		output.close();
        	}
        	catch(IOException e2){
        		e2.printStackTrace();
        	}
        }
        return file;
	}
}
