/*
 * Writes bitmaps as full-quality JPEG files into a folder under external storage. The folder path
 * is cached in static fields, so repeated saves to the same folder skip the directory check. Also
 * offers file deletion and a mount-state test.
 */
package com.example.eshowmedia.camera;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 功能：拍照图片文件存储
 * */
public class PhotoStorage {
	private static final String APP_TAG = "PhotoStorage";
	private static final File storageRoot = Environment
			.getExternalStorageDirectory();
	/**
	 * An empty string means the path must be rebuilt; saveBitmap clears it whenever the folder
	 * name changes.
	 */
	private static String dirPath="";
	private static String folderName="JCamera";
	
	private static String ensureDirectory() {
		if (dirPath.equals("")) {
			dirPath = storageRoot.getAbsolutePath() + File.separator + folderName;
			// 判断文件夹是否已经存在
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return dirPath;
	}

	public static String saveBitmap(String name, Bitmap bitmap) {
		//设置文件夹名称
		if (!name.equals(folderName)) {
			dirPath = "";
		}
		folderName = name;
		// 生成存储目录
		String path = ensureDirectory();
		long dataTake = System.currentTimeMillis();
		// The name depends only on the current millisecond, e.g. picture_1000.jpg at time 1000.
		path = path + File.separator + "picture_" + dataTake + ".jpg";
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// An empty path tells the caller the write failed.
			path = "";
		}
		return path;
	}
    
    public static boolean deleteFile(String path){
    	File file = new File(path);
		if (file.exists()) {
			return file.delete();
		} else {
			return false;
		}
    }
    
    public static boolean isSdCardMounted(){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
    
}
