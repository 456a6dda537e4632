/*
 * Static helpers that classify the active network, check whether external storage is mounted,
 * compare a remote file's length with a stored size, and delete a folder tree. chkUpdate records
 * its result as the "update" flag in the "mov" preferences. The helpers share the static
 * isConnected, url and urlConn fields across calls.
 */
package org.teltevik.eng.passover;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class common {
	static final int NETWORK_NONE = 0;
	static final int NETWORK_3G = 1;
	private static final int NETWORK_WIFI = 2;
	private static final int NETWORK_ETC = 3;
	
	private static String TAG = "common";
	
	private static boolean isConnected;

	private static URL url;
	private static HttpURLConnection urlConn;
	
	public static int networkStatus(Context context) {
		// Stays NETWORK_NONE when no connected network is found.
		int gb = NETWORK_NONE;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
		    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		    
		    if ((activeNetInfo == null) || (!activeNetInfo.isAvailable()) || (!activeNetInfo.isConnected())) {
		    	isConnected = false;
		    } else {
		    	isConnected = true;
		    }
		}
		

		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo _3g = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Wi-Fi is checked first, so with both Wi-Fi and mobile connected the result is
		// NETWORK_WIFI; any other connected type gives NETWORK_ETC.
		if(isConnected) {
			if(wifi != null && wifi.isConnected()) gb = NETWORK_WIFI;
			else if(_3g != null && _3g.isConnected()) gb = NETWORK_3G;
			else gb = NETWORK_ETC;
		}
		return gb;
	}
	
	public static boolean sdStatus() {
		// Only MEDIA_MOUNTED counts, so read-only media returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	// compares the remote file size with the stored size and sets the "update" preference
	public static int chkUpdate(Context context, String fileUrl, int prefSize) {
		int videoSize = 0;
		// Returns 0 on IOException, 1 when the request succeeded, and 2 when the remote length is
		// positive and differs from prefSize.
		int chk_sts = 0;
		
		try {
			url = new URL(fileUrl);
			urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.connect();
			videoSize = urlConn.getContentLength();
			
			// Only the Content-Length header is needed, so the body is never read.
			urlConn.disconnect();
			chk_sts = 1;
			
			// e.g. remote 5000, stored 4000 sets update true and returns 2; 5000 and 5000 sets it
			// false and returns 1; a length of -1 leaves the preferences untouched and returns 1.
			if ((videoSize > 0) && (videoSize != prefSize)) {
				SharedPreferences PREF = context.getSharedPreferences("mov", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = PREF.edit();
				
				ed.putBoolean("update", true);
				ed.commit();
				
				Log.v(TAG, "PREF update set TRUE");
				chk_sts = 2;
			} else if ((videoSize > 0) && (videoSize == prefSize)) {
				SharedPreferences PREF = context.getSharedPreferences("mov", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = PREF.edit();
				
				ed.putBoolean("update", false);
				ed.commit();
			}
			
			Log.v(TAG, "v: "+ videoSize + " * p: "+ prefSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return chk_sts;
	}
	
	// deletes a folder and its contents recursively
	public static boolean deleteFolder(File targetFolder) {
		File[] childFile = targetFolder.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, which is treated as an
		// empty folder.
		int size = (childFile != null) ? childFile.length : 0;
		
		if (size > 0) {
			for (int i=0; i<size; i++) {
				if (childFile[i].isFile()) {
					childFile[i].delete();
				} else {
					// Recursing first empties a subfolder so that its own delete() can succeed.
					deleteFolder(childFile[i]);
				}
			}
		}
		
		targetFolder.delete();
		Log.v(TAG, targetFolder +" is deleted.");
		
		// The result comes from exists(), so a folder that was already absent also gives true.
		return !targetFolder.exists();
	}
}
