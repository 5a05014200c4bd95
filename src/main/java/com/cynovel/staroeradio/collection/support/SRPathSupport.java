/*
 * Builds cache paths and file names for downloaded images. A URL becomes the hex MD5 of the URL
 * followed by the text after its last dot, placed under the app cache's images directory.
 * appImagesDirectory creates that directory whenever it is missing. appSDCacheDirectory returns
 * the external storage root.
 */
package com.cynovel.staroeradio.collection.support;

import android.os.Environment;
import android.util.Log;

import com.cynovel.staroeradio.SRApplication;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SRPathSupport {
	
	public static String fileNameForURL(String url)
	{
		String fileName = md5(url);
		// If the URL has no dot, lastIndexOf gives -1 and the whole URL becomes the extension.
		String fileExt = url.substring(url.lastIndexOf('.')+1);
		Log.w("SR", "Image url: "+url+" extension: "+fileExt);
		
		fileName = fileName + "." + fileExt;
		
		return fileName;
	}
	
	public static String md5Hash(String strToHash)
	{
		return md5(strToHash);
	}
	
	public static String appCacheDirectory()
	{
		return SRApplication.getContext().getCacheDir().toString();
	}
	
	public static String appSDCacheDirectory()
	{
		return Environment.getExternalStorageDirectory().toString();
	}
	
	public static String appImagesDirectory()
	{
		String path = appCacheDirectory() + "/images/";
		// Runs on every lookup, so the directory is recreated if it was deleted.
		checkPath(path);
		
		return path;
	}
	
	public static String imageFilePath(String imgFileName)
	{
		return appImagesDirectory() + imgFileName;
	}
	
	private static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // null is returned only when MD5 is unavailable.
	    return null;
	}
	
	public static void checkPath(String path)
	{
		File pathFile = new File(path);
		if(!pathFile.exists())
			pathFile.mkdirs();
	}

}
