/*
 * Holds one server reply about a patch: whether one is needed, its version number and the URL of
 * the patch file.
 */
package com.lorvalix.hotfix;

import java.io.Serializable;

/**
 * patch文件信息实体类
 */
public class HotPatchVO implements Serializable{
	/**
	 * HotfixEngine applies a patch only when this equals 1.
	 */
	private int mNeedPatch = 0;					//是否需要补丁,1代表需要,0代表不需要
	private int mVersionNum= 0;					//补丁的版本号
	private String mPatchFileUrl;				//补丁文件位置
	
	public HotPatchVO(int needPatch,int versionNum,String patchFileUrl){
		mNeedPatch = needPatch;
		mVersionNum = versionNum;
		mPatchFileUrl = patchFileUrl;
	}

	public int getNeedPatch() {
		return mNeedPatch;
	}

	public int getVersionNum() {
		return mVersionNum;
	}

	public String getPatchFileUrl() {
		return mPatchFileUrl;
	}
	
}
