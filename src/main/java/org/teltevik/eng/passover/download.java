/*
 * Downloads a file into a folder on external storage and, on success, starts the view activity
 * with its file name. An interrupted download resumes from the partial file's length through an
 * HTTP Range header. onCreate either reports an already complete file (its length equals the
 * "size" preference) or starts the task. The worker loop makes up to three attempts, and the count
 * resets while data arrives. onPostExecute stores the expected total length as "size" and clears
 * "update". stopFlag is shared by the cancel button, the connectivity receiver and the read loop.
 */
package org.teltevik.eng.passover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class download extends Activity {
private String TAG = "download";

	private static final int DOWNLOAD_DONE = 0;
	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;	// 30 sec
	
	private File f;
	
	private URL url;
	private HttpURLConnection urlConn;
	
	private String fileName;
	private long fileSize;
	private String fileUrl;

	private int mValue;
	private ProgressDialog mProgress;
	private Boolean downloadSuccess = false;
	private long remains;
	private long lengthOfFile = 0;
	private boolean isConnected, stopFlag = false;
	private int m_size;
	private SharedPreferences PREF;
	
	private String dirPath = "/data/churchofgod/passover/";
	private static Toast _toast = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on
				
		Intent intent = getIntent();
		fileName = intent.getStringExtra("fileName");
		fileUrl = intent.getStringExtra("fileUrl");
		
		PREF = getSharedPreferences("mov", Context.MODE_PRIVATE);
		// Length recorded after the last download, or 0 if none.
		m_size = PREF.getInt("size", 0);
		f = new File(Environment.getExternalStorageDirectory() + dirPath, fileName);
		
		if (!f.exists()) {	// download new
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new AccumulateTask().execute(100);
		} else {
			// A zero-length file, or one whose length differs from m_size, is resumed instead of
			// being reported as existing.
			if ((f.length() > 0) && (f.length() == m_size)) {	// download exist
				makeToast(getResources().getString(R.string.err_exist));
				finish();
			} else {	// download continue (if interrupted)
				new AccumulateTask().execute(100);
			}
		}
		
		// This runs on every path, including the one that already called finish, because onDestroy
		// always unregisters the receiver.
		registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public void makeToast(String str) {
		_toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(connReceiver);
	}
	
	/**
	 * MP4 download (Task)
	 */
	class AccumulateTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			mValue = 0;
			
			mProgress = new ProgressDialog(download.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setTitle(getResources().getString(R.string.t_download));
			mProgress.setMessage(getResources().getString(R.string.d_download));
			mProgress.setCancelable(false);
			mProgress.setProgress(0);
		 	// stopFlag is set as well, because the read loop checks it and not isCancelled().
		 	mProgress.setButton(getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int whichButton) {
		 			AccumulateTask.this.cancel(true);
					stopFlag = true;
		 		}
		 	});
		 	
			mProgress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int tryCnt = 0;
			
			// An attempt that receives nothing still counts, so three passes without data end the
			// loop.
			while ((!stopFlag) && (!downloadSuccess) && (!isCancelled()) && tryCnt < 3) {
				try {
					// resume from the end of the partially downloaded file
					RandomAccessFile output = new RandomAccessFile(f.getAbsoluteFile(), "rw");
					// Mode "rw" creates the file if it is missing; its length is the resume
					// offset, e.g. 1000000 bytes on disk gives seek(1000000) and "bytes=1000000-".
					fileSize = output.length();
					output.seek(fileSize);
					
					// Waits one second before each retry, but not before the first attempt.
					if (tryCnt > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					tryCnt++;
					
					url = new URL(fileUrl);
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestProperty("Range", "bytes=" + fileSize + "-");
					urlConn.setConnectTimeout(DEFAULT_TIMEOUT);
					urlConn.setReadTimeout(DEFAULT_TIMEOUT);
					urlConn.connect();
					// A 206 keeps the offset; a 200 means the server sent the whole body, so the
					// partial bytes are dropped and writing restarts at 0.
					if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {	// the range was ignored: the whole file comes
						output.setLength(0);
						fileSize = 0;
					}
					
				    remains = urlConn.getContentLength();
				    // e.g. 1000000 bytes on disk plus a 206 carrying 500000 gives a total of
				    // 1500000.
				    lengthOfFile = remains + fileSize;
				    
				    Log.d("D O W N", "- - - - - - - - - - onDownloadStart - - - - - - - - - -");
				    Log.d("D O W N", "url : " + url);
				    Log.d("D O W N", "contentLength : " + urlConn.getContentLength());
				    Log.d("D O W N", "Range : " + fileSize);
	
					// A missing (-1) or zero length makes doInBackground return null without
					// retrying; onPostExecute still runs.
					if (remains > 0) {
						InputStream in = urlConn.getInputStream();
						byte[] data = new byte[2048];
						int nowDownload = (int) fileSize, count;
						
						// The maximum is in bytes cast to int, so progress is reported as byte
						// counts.
						mProgress.setMax((int)lengthOfFile);
						if (fileSize < lengthOfFile) {
							while (((count = in.read(data)) != -1 && !stopFlag)) {
								nowDownload += count;
								output.write(data, 0, count);
								// e.g. 750000 of 1500000 gives 50.
								mValue = (int)((float)nowDownload / (float)lengthOfFile * 100f);
								
								publishProgress(nowDownload);
									
								// Success requires the exact total; a stream that ends early
								// leaves downloadSuccess false, and the next pass resumes from the
								// new file length.
								if (nowDownload == lengthOfFile) {
									downloadSuccess = true;
									break;
								}
								
								// Any chunk received sets the count to 1, leaving two more
								// attempts after a pass that made progress.
								tryCnt = 1;	// reset retry count
							}
						} else if (fileSize == lengthOfFile) {
							downloadSuccess = true;
						}
						
						output.close();
						in.close();
						urlConn.disconnect();
					} else {
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// After each pass the dialog shows the actual length of the file on disk.
				publishProgress((int) f.length());
			}
			
			return mValue;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// this metod will be running on UI thread.
			mProgress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// this method will be running on UI thread.
			mProgress.dismiss();
			
			Log.v(TAG, "p: "+ m_size +", f: "+ lengthOfFile);
			// lengthOfFile is the expected total from the last attempt, not the bytes written; it
			// is saved whenever it differs from m_size, and update is cleared with it.
			if (m_size != (int)lengthOfFile) {
				SharedPreferences.Editor ed = PREF.edit();
				
				ed.putInt("size", (int)lengthOfFile);
				ed.putBoolean("update", false);
				ed.commit();
			}
			
			// Finishing first still lets the view activity launch, because finish only schedules
			// this activity's teardown.
			finish();
			
			if (downloadSuccess) {
				Intent intent = new Intent(download.this, view.class);
				intent.putExtra("fileName", fileName);
				
				startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled() {
		    mProgress.dismiss();	    
		    finish();
		    
		    // Applies the fade and hold animations to this activity's exit.
		    overridePendingTransition(R.anim.fade, R.anim.hold);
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

			    if ((activeNetInfo == null) || (!activeNetInfo.isAvailable()) || (!activeNetInfo.isConnected())) {
			    	isConnected = false;
			    } else {
			    	isConnected = true;
			    }
			}

        	// stopFlag ends the read loop at its next chunk and also stops the outer loop, while
        	// the activity finishes here directly.
        	if (!isConnected) {
        		stopFlag = true;
        			
    			mProgress.dismiss();
        	    finish();

        	    overridePendingTransition(R.anim.fade, R.anim.hold);
        	}
        }
    };
}
