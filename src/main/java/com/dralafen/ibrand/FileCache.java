/*
 * Stores strings on disk in Base64 form and reads them back, with the decoded text placed in
 * CacheConfig.Buffer rather than returned. The storage location depends on hasSD, which is fixed
 * when the class loads. When external storage is mounted, files go under the app files directory
 * in "iBrand". Otherwise setFile writes to the app cache directory. getFile reads only from the
 * "iBrand" path, so with hasSD false it always reports false. The static cacheDir is shared by
 * every call and is reassigned on each setFile.
 */
package com.dralafen.ibrand;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class FileCache {
	private static File cacheDir;
	/**
	 * Evaluated once at class initialization, so mounting or unmounting storage later does not
	 * change where files go.
	 */
	private static boolean hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	
	public static void setFile(Context context, String data, String file_name) throws IOException {
		String FILESPATH = context.getFilesDir().getPath();
		if (hasSD) {
			cacheDir =  new File(FILESPATH + "/iBrand");
		} else {
			cacheDir = context.getCacheDir();
		}
		if(cacheDir.exists()){
			try {
				// mkdirs creates the directory and any missing parents, and leaves an existing
				// directory alone.
				cacheDir.mkdirs();
				String text = encodeToBase64(data);
				// FileWriter without append truncates, so each call replaces any earlier content
				// under the same file_name.
				FileWriter vFile = new FileWriter(cacheDir.getAbsolutePath() + "/" + file_name);
				vFile.write(text);										
				vFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}									
		}else{
			try {
				cacheDir.mkdirs();
				String text = encodeToBase64(data);
				FileWriter vFile = new FileWriter(cacheDir.getAbsolutePath() + "/" + file_name);
				vFile.write(text);										
				vFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}		
	}
	
	public static Boolean getFile(Context context, String file_name){
		String FILESPATH = context.getFilesDir().getPath();
		StringBuilder sb = new StringBuilder();
		boolean result = false;
		// Without external storage nothing is read, and the method returns false.
		if (hasSD) {
			try {
				File myFile = new File(FILESPATH + "/iBrand", file_name);
				FileInputStream fIn = new FileInputStream(myFile);
				int ch;
				// The buffer is sized from available(). For an empty file this is 0, read returns
				// 0, the loop ends at once, and the empty result yields false.
				byte[] buffer = new byte[fIn.available()];
				while ((ch = fIn.read(buffer)) > 0) {
					String text = new String(buffer, 0, ch);
					sb.append(text);
				}
				fIn.close();
				if(sb.toString() != null && !sb.toString().equals("")){
					// On success the decoded text is published through the shared static, so
					// callers read CacheConfig.Buffer after a true result.
					CacheConfig.Buffer = decodeFromBase64(sb.toString());
					result = true;
				} else {
					result = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}			
		} else {
			result = false;
		}
		return result;
	}
	
	/*
	 * Row data (String) encoder for Base64
	 * input param = row_data
	 * return (String) encode data
	 * */
	private static String encodeToBase64(String row_data){
		if(row_data==null){
			return null;
		}else{	
			// getBytes uses the platform default charset. The DEFAULT flag appends line breaks, so
			// "hi" is written as "aGk=" followed by a newline, which decode tolerates.
			return Base64.encodeToString(row_data.getBytes(),Base64.DEFAULT);
		}
	}
	
	
	/*
	 * Encode data (String) decoder from Base64
	 * input param = String encode_data
	 * return (String) decode data
	 * */
	private static String decodeFromBase64(String encode_data){
		if(encode_data == null){
			return null;
		}else{	
			// Base64.decode throws IllegalArgumentException on malformed input, and getFile does
			// not catch that exception.
			byte[] decodedBytes = Base64.decode(encode_data,Base64.DEFAULT);
			return new String(decodedBytes);
		}
	}
	

}
