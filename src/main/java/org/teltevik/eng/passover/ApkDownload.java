/*
 * Downloads the file named in the launching intent from a URL into a given directory and shows a
 * horizontal progress dialog while it runs. The activity finishes with RESULT_OK only when the
 * whole body was received. onCreate reads the extras, creates the directory, registers a
 * connectivity receiver and starts the AsyncTask. The task's worker loop writes the file, and its
 * UI-thread callbacks update and dismiss the dialog. The activity, the task and the receiver share
 * stopFlag, downVal and safeDownloadComplete, and the receiver ends the download when the network
 * drops.
 */
package org.teltevik.eng.passover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownload extends Activity {
	private String TAG = "ApkDownload";
	private String dialogMsg;
	private String fileName, tmpfilePath;
	private String UrlPath, downloadDir;
	private String app_title = "";
	private boolean isConnected;
	
	private URL url;
	private HttpURLConnection urlConn;

	private ProgressDialog downProg;
	
	boolean stopFlag = false;
	boolean safeDownloadComplete = false;
	int downVal;
	
	public static Toast mToast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on
		
		// One Toast is made here and reused by the static makeToast, so repeated calls replace its
		// text instead of stacking toasts; makeToast needs an onCreate to have run first.
		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
		
		Intent intent = getIntent();
		app_title = intent.getStringExtra("app_title");
		fileName = intent.getStringExtra("fileName");
		UrlPath = intent.getStringExtra("urlPath");
		downloadDir = intent.getStringExtra("downloadDir");
		
		// mkdirs also creates missing parent directories; its result is not checked, so a failure
		// only surfaces later as an IOException when the output stream opens.
		File dir = new File(downloadDir);			
	    if (!dir.exists()) 
	    	dir.mkdirs();
	    
		// Plain concatenation, e.g. downloadDir "d" and fileName "a.apk" give "d/a.apk".
		tmpfilePath = downloadDir + "/"+ fileName;
		
		// CONNECTIVITY_ACTION is sticky, so onReceive runs right after registering with the
		// current state; onDestroy unregisters it.
		registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		AccumulateTask task = new AccumulateTask(UrlPath, tmpfilePath);
		// The 100 reaches doInBackground as params but is not read there.
		task.execute(100);
	}
	
	/**
     * Set the message and show the Toast
     * @param text      The message to show
     * @param duration  0(short), 1(long)
     */
    public static void makeToast(String text, int duration) {
		mToast.setText(text);
		mToast.setDuration(duration);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
    }
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BACK: 
				// Finishing leads to onDestroy, which dismisses the dialog and unregisters the
				// receiver; this method does not cancel the task itself.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					finish();
				}
				break;
		}
		return super.onKeyDown (KeyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "                     RESUME");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "                     STOP");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "                     DESTORY");

		unregisterReceiver(connReceiver);

		// downProg is null if the activity is destroyed before onPreExecute has created it.
		if (downProg != null) downProg.dismiss();
	}
	
	/**
	 * APP download (Task)
	 */
	class AccumulateTask extends AsyncTask<Integer, Integer, Integer> {
		private File f;
		private String fileUrl;
				
		public AccumulateTask(String url, String filePath) {
			f = new File(filePath);
			fileUrl = url;
		}
		
		@Override
		protected void onPreExecute() {
			// Reset to 0 so the worker loop's downVal < 100 condition starts true.
			downVal = 0;
			
			downProg = new ProgressDialog(ApkDownload.this);
			downProg.setTitle("Updating " + app_title);
			downProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 	downProg.setMessage(dialogMsg);
		 	// Back presses and outside touches cannot dismiss the dialog, so the negative button
		 	// is its only stop control.
		 	downProg.setCancelable(false);
		 	downProg.setProgress(0);
		 	downProg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int whichButton) {
		 			// cancel(true) makes isCancelled() true, which ends both loops in
		 			// doInBackground; onCancelled then runs instead of onPostExecute.
		 			AccumulateTask.this.cancel(true);
		 		}
		 	});
		 	
			downProg.show();	
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Each pass opens a new FileOutputStream on f, which truncates it, so every reconnect
			// starts again at byte zero.
			while (!stopFlag && (downVal < 100) && !isCancelled()) {	// interrupted download retry & cancel check
				try {
					url = new URL(fileUrl);
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestMethod("GET");
					urlConn.connect();
					
					FileOutputStream fos = new FileOutputStream(f);
					InputStream in = urlConn.getInputStream();
					// getContentLength returns -1 when the server sends no length.
					int totalSize = urlConn.getContentLength();
					byte[] Buffer = new byte[2048];
					int leng = 0, nowDownload = 0;
					
					while ((leng = in.read(Buffer)) != -1 && !isCancelled()) {
						// This check only runs after another read has returned data, so a body
						// that ends at exactly totalSize usually leaves the loop through the -1
						// instead.
						if (nowDownload == totalSize) {	// download success
							break;
						} else {
							nowDownload += leng;
							fos.write(Buffer, 0, leng);
							// e.g. 51200 of 204800 bytes gives 25; with totalSize -1 the value is
							// negative, so downVal < 100 stays true.
							downVal = (int)((float)nowDownload / (float)totalSize * 100f);
							// The maximum is set in bytes, so the progress values published below
							// are byte counts, not percentages.
							downProg.setMax(totalSize);
							
							publishProgress(nowDownload);
						}
					}
					fos.flush();
					fos.close();
					in.close();
					
					// Complete when the counted bytes match the header length, or when there was
					// no header length and the stream ended.
					if (nowDownload == totalSize || totalSize == -1) {	// safeDownloadComplete (no length: the end of the stream)
						safeDownloadComplete = true;
						stopFlag = true;
					}
				} catch (IOException e) {
					e.printStackTrace();

					// Any I/O error stops further passes instead of retrying.
					stopFlag = true;
				}
				
				// After each pass the dialog shows the actual length of the file on disk.
				publishProgress((int) f.length());
			}
			
			// onPostExecute ignores this value; success is decided by safeDownloadComplete.
			return downVal;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// this metod will be running on UI thread.
			downProg.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// this method will be running on UI thread.
			downProg.dismiss();

			// Only a full download returns RESULT_OK with the launching intent; otherwise the
			// caller receives the default RESULT_CANCELED.
			if (safeDownloadComplete) {
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
			}
			finish();
		}
		
		@Override
		protected void onCancelled() {
		    downProg.dismiss();
		    
		    finish();
		}
	}
	
	/**
	 * connectivity receiver
	 */
	private BroadcastReceiver connReceiver = new BroadcastReceiver() {
        public void onReceive(Context _context, Intent _intent) {

        	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			if (connectivityManager != null) {
			    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			    // A missing active network, or one that is unavailable or not connected, counts as
			    // disconnected.
			    if ((activeNetInfo == null) || (!activeNetInfo.isAvailable()) || (!activeNetInfo.isConnected())) {
			    	isConnected = false;
			    } else {
			    	isConnected = true;
			    }
			}

        	// When connectivityManager is null, isConnected keeps its last value, which starts as
        	// false. stopFlag only ends the outer loop, because the read loop checks isCancelled()
        	// and not this flag.
        	if (!isConnected) {
        		stopFlag = true;
        			
    			downProg.dismiss();
        	    finish();
        	}
        }
    };
}
