/*
 * Streams the video from the URL passed as "fileUrl" in a VideoView with a MediaController,
 * showing a loading dialog until the player is prepared. It saves the playback position on pause
 * and seeks back to it on resume. It closes with a fade when playback ends, when back is pressed,
 * or when a connectivity broadcast finds neither mobile nor Wi-Fi connected. The receiver is
 * registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package org.teltevik.eng.passover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class stream extends Activity { 
	private MediaController mc;
	private VideoView vv;
	private int Pos;	
	private ProgressDialog dialog;
	boolean stopFlag = false;
	
	public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
    	String fileUrl = getIntent().getStringExtra("fileUrl");
    	setContentView(R.layout.screen);
    	
    	dialog = ProgressDialog.show(this, "", getResources().getString(R.string.d_loading));
    	
    	vv = (VideoView)findViewById(R.id.videoHolder);

    	// Registered before playback starts, so losing the connection during loading also closes
    	// the screen.
    	registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	
		Uri video = Uri.parse(fileUrl);
		mc = new MediaController(this);
		vv.setVideoURI(video);
		vv.setMediaController(mc);
		vv.requestFocus();
		// VideoView defers start until preparation ends; the loading dialog is dismissed in
		// onPrepared, or in onDestroy when the screen closes first.
		vv.start();
		
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            //MediaPlayer가 준비되면 호출
            public void onPrepared(MediaPlayer mp) {
                dialog.dismiss();
            }
		});
		
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp){
				finish();
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
	}
	public void onPause(){
		super.onPause();
		
		// Position in milliseconds. onResume also runs right after onCreate while it is still 0,
		// so that first resume seeks to the start.
		Pos = vv.getCurrentPosition();
	}
	public void onResume(){
		super.onResume();
		
    	vv.seekTo(Pos);
    	vv.start();
	}
	public void onDestroy(){
		super.onDestroy();
		
		// Pairs with the registration in onCreate.
		unregisterReceiver(connReceiver);
		dialog.dismiss();	// closed before the video was prepared
		
		if(vv!=null){
			vv.clearFocus();
			vv.stopPlayback();
			vv = null;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			if(keyCode==KeyEvent.KEYCODE_BACK){
				finish();
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 커넥션 상태값에 대한 리시버
	private BroadcastReceiver connReceiver = new BroadcastReceiver() {
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			
			// 와이파이와 3g에 대한 현재 네트워크 상태값을 체크
 			ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// getNetworkInfo can return null on a device without that network type, and the null
			// checks below treat that as not connected.
			NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isMobile = mobileInfo != null && mobileInfo.isConnected();
			boolean isWifi = wifiInfo != null && wifiInfo.isConnected();
 			
 			// 모두 비접속 상태일 경우 현재 액티비티 종료
 			if ( !isMobile && !isWifi ) {
 				stopFlag = true;
 				finish();
 				stream.this.overridePendingTransition(R.anim.fade, R.anim.hold);
 			}
 		}
 	};

}
