/*
 * Patch info source; HotfixEngine calls getHotPatch on a background thread.
 */
package com.lorvalix.hotfix;

/**
 * 向服务器获取patch文件信息
 */
public interface HotPatchManager {

	HotPatchVO getHotPatch() throws Exception;

}
