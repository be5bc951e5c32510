/*
 * Builds paths under the external storage "zhitu" folder for downloads and cached images, and
 * deletes files by path.
 */
package com.solrifen.cnmooc.gzdx.phone.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
	private static final String ROOT = Environment.getExternalStorageDirectory() + "/zhitu/";
	/** 课程资源下载目录 */
	public static final String DOWNLOAD_DIR = ROOT + "download/";
	private static final String IMG_DIR = ROOT + "img/";

	/** 图片的本地路径 */
	public static String getImgPath(String url) {
		// The file name is the url's hashCode in hex, so the same url always maps to the same
		// path. A hash of 255 gives "ff.img", and negative hashes give eight hex digits.
		return IMG_DIR + Integer.toHexString(url.hashCode()) + ".img";
	}

	public static boolean isImgExist(String url) {
		return new File(getImgPath(url)).exists();
	}

	public static void delFile(String path) {
		// A null or empty path is ignored, and the result of delete is not checked.
		if (!StringUtil.isEmpty(path)) {
			new File(path).delete();
		}
	}
}
