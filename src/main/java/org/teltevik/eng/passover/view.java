/*
 * Plays the stored copy of the video named by the "fileName" extra, from the same folder that main
 * downloads into, with a MediaController and the screen kept on. It saves the playback position on
 * pause, seeks back to it on resume, and closes with a fade when playback ends.
 */
package org.teltevik.eng.passover;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class view extends Activity {

	private int Pos;
	private MediaController mc;
	private VideoView vv = null;
	private String dirPath = "/data/churchofgod/passover/";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String filename = getIntent().getStringExtra("fileName");

		mc = new MediaController(this);

		// full path and file name
		File f = new File(Environment.getExternalStorageDirectory() + dirPath,
				filename);
		setContentView(R.layout.screen);

		vv = (VideoView) findViewById(R.id.videoHolder);
		// A file URI to local storage, so playback needs no network.
		Uri video = Uri.fromFile(f);
		
		vv.setMediaController(mc);
		vv.setVideoURI(video);
		vv.requestFocus();
		vv.start();

		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
    }
    public void onPause(){
    	super.onPause();

    	Pos = vv.getCurrentPosition();
    }
    public void onResume(){
    	super.onResume();

    	// Pos is 0 on the first resume after onCreate, so playback begins at the start.
    	vv.seekTo(Pos);
    	vv.start();
    }    
    public void onDestroy(){
    	super.onDestroy();
    	
    	if(vv!=null){
    		vv.clearFocus();
    		vv.stopPlayback();
    		vv=null;
    	}
    }
}
