/*
 * Sends each message to Android's Log and, when _enableLog is true and external storage is mounted
 * writable, also adds a tab-separated row to a text file in a directory on external storage. Each
 * level method calls Log first and then writeLog. writeLog reads the whole existing file, appends
 * a newline and the new row, and overwrites the file with the result. clearLog deletes that
 * directory recursively. checkExternalStorage records the storage state in static fields.
 */
package com.cydenex.d33p;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDLog {
	/**
	 * Gates only the file output; Logcat output happens whatever its value.
	 */
	private static boolean _enableLog = false;
	private final static String LOG_DIR = "D33p-Log/";
	private final static String LOG_FIL = "D33pLog.txt";
	private static boolean mExternalStorageWriteable;
	private static String state;
	
	/**
	 * The level letter passed to writeLog becomes the second column of the file row.
	 */
	public static void d(String LogTag, String Msg){
		Log.d(LogTag, Msg);
		writeLog("D", LogTag, Msg);
	}
	
	public static void i(String LogTag, String Msg){
		Log.i(LogTag, Msg);
		writeLog("I", LogTag, Msg);
	}
	
	public static void e(String LogTag, String Msg){
		Log.e(LogTag, Msg);
		writeLog("E", LogTag, Msg);
	}
	
	public static void v(String LogTag, String Msg){
		Log.v(LogTag, Msg);
		writeLog("V", LogTag, Msg);
	}
	
	public static void w(String LogTag, String Msg){
		Log.w(LogTag, Msg);
		writeLog("W", LogTag, Msg);
	}
	
	/**
	 * Removes the log directory with its contents; the next file write recreates it.
	 */
	public static void clearLog(){
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + LOG_DIR;
		removeLog(path);
	}
	
	/**
	 * Recurses depth-first, so entries inside a directory are visited before it is deleted.
	 */
	private static void removeLog(String path){
		File f = new File(path);
		if (f.exists()){
			if (f.isDirectory()){
				String[] children = f.list();
				int num = children.length;
				for (int i = 0; i < num; i++){
					removeLog(path + "/" + children[i]);
					f.delete();
				}
				children = null;
			}else {
				f.delete();
			}
		}
	}
	
	private static void writeLog(String LogType, String LogTag, String Msg){
		if (_enableLog && checkExternalStorage()){
			// With a missing file this is empty, so a new file starts with a newline before its
			// first row.
			String previousLog = obtainLogFromSD();
			writeLogToSD(previousLog + "\n" + constructLogString(LogType, LogTag, Msg));
		}
	}
	
	private static String obtainLogFromSD(){
		File root = Environment.getExternalStorageDirectory();
		File dir = new File (root, LOG_DIR);
		if (dir.exists()){
			File temp = new File (dir, LOG_FIL);
			if (temp.exists()){
				try{
					// The buffer is sized to the file length; any read exception makes the method
					// return an empty log.
					byte[] retData = new byte[(int)temp.length()]; 
			        FileInputStream is = new FileInputStream(temp); 
			        is.read(retData); 
			        is.close(); 
			        return new String(retData);
				}catch(Exception e){
					e.printStackTrace();
					return "";
				}
			}
		}
		return "";
	}
	
	private static String constructLogString(String LogType, String LogTag, String Msg){
		String row = "";
		// Row layout is timestamp, level, tag and message, each separated by a tab.
		row = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString() + "\t" + LogType + "\t" +
				LogTag + "\t" + Msg;
		return row;
	}
	
	private static void writeLogToSD(String log){
		if (checkExternalStorage()){
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root, LOG_DIR);
			if (!dir.exists()){
				// mkdir creates only the last path level, which sits directly under the storage
				// root.
				dir.mkdir();
			}
			if (dir.canWrite()) {
				File text = new File(dir, LOG_FIL);
				if (!text.exists()){
					try{
						text.createNewFile();
					}catch(IOException io){
						io.printStackTrace();
					}
				}
				
				try{
					// FileOutputStream opened without the append flag truncates the file, so the
					// string passed in must already hold every earlier row.
					DataOutputStream dos = new DataOutputStream(new FileOutputStream(text));
					dos.write(log.getBytes());
					dos.flush();
					dos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}		
		}
	}
	
	private static boolean checkExternalStorage(){
		mExternalStorageWriteable = false;
		state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; read-only and all other states give false.
		if (Environment.MEDIA_MOUNTED.equals(state)){
			mExternalStorageWriteable = true;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			mExternalStorageWriteable = false;
		}else {
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

}
