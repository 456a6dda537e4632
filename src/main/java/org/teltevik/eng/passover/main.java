/*
 * Runs the start screen for a single video: it places a play button by screen height, and on each
 * press decides whether to play the stored copy through view, offer a download through download,
 * or stream through stream. The video's size and update state live in the "mov" preferences under
 * "size" and "update"; onCreate seeds "size" from a file already on disk, and running rereads both
 * before deciding. At start, fileUpdateChk loads the server file list into arrFileList and takes
 * the remote app version from its entry with file_no "0". versionCheck then offers an APK update,
 * which onActivityResult installs only when the APK's package and signatures match this app. A
 * second back press within two seconds closes the screen.
 */
package org.teltevik.eng.passover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class main extends Activity {
    private String TAG = "main";
	private boolean mFlag = false;
	
	/**
	 * Removed in onCreate, together with its contents, only after the user confirms the notice.
	 */
	private String oldDir = "/data/org.teltevik.passover/";		// 이전 폴더
	/**
	 * The video and the saved list file both live here, and view builds its path from the same
	 * folder name.
	 */
	private String dirPath = "/data/churchofgod/passover/";	// 다운받을 폴더 경로	
	private String fileName = "passover_eng.mp4";			// mp4파일명
	/**
	 * Serves both as the download source passed to download and as the streaming source passed to
	 * stream.
	 */
	private String fileUrl = "http://vod.example/passover/passover_eng/passover_eng.mp4"; // 실시간 스트리밍 경로
	private SharedPreferences PREF;
	/**
	 * Expected video size in bytes; 0 means unknown, and callers substitute a fixed fallback
	 * before showing or comparing it.
	 */
	private int m_size = 0;
	private int networkStatus = 0;	
	/**
	 * Stays 0 until common.chkUpdate returns nonzero, after which running no longer calls it in
	 * this activity's lifetime.
	 */
	private int chkUpdate = 0;
	private File f;
	private String msg;
	private boolean update;
	
	private boolean isConnected; 
	private Handler mHandler;
	
	/**
	 * Public and static, so it outlives this activity; readXml replaces it after each successful
	 * parse.
	 */
	public static ArrayList<HashMap<String, Object>> arrFileList;
	private int MyAppVersion = 201212210;		// 설치된 어플 버전
	/**
	 * Stays 0 when no list entry has file_no "0", and versionCheck then shows no prompt.
	 */
	private int iRemote_ver = 0;				// 업데이트 버전 번호 
	private String xml_file_nm = "passover_eng.xml";	// xml 파일명 
	private String str_file_xml_url = "http://apps.example/Passover/Files/FileInfo_PassOver_Eng.xml";	// xml파일 url
	private String str_apk_file_nm = "PassoverEng.apk";	// 새버전 apk 파일명
	private String str_apk_url_path = "http://apps.example/Passover/Apks/PassoverEng.apk";	// 새버전 apk 파일경로 
	/**
	 * Request code that ties the ApkDownload result back to onActivityResult.
	 */
	private int DOWNLOAD_ACTIVITY = 200; 
	private String downDirName = "/data/churchofgod/download/";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // 구버전 폴더 삭제 확인
        final File odir = new File(Environment.getExternalStorageDirectory()+oldDir);
        // The notice has only a confirm button, so the old folder is deleted only when the user
        // presses it.
        if(odir.exists()){
        	new AlertDialog.Builder(main.this)
        	.setTitle(
        			getResources().getString(R.string.t_notice))
        			.setMessage(
        					getResources().getString(R.string.notify_del))
        					.setPositiveButton(
        							getResources().getString(R.string.bt_confirm),
        							new DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog,
        										int whichButton) {
        									common.deleteFolder(odir);
        								}
        							}).show();            	
        }
        
        // 다운받을 폴더
        File dir = new File(Environment.getExternalStorageDirectory()+dirPath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        
        // getHeight gives the raw pixel height used for the bands below.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int height = d.getHeight();
        Log.v(TAG,"my height : "+height);
               
        //버튼 클릭 이벤트
        Button play = (Button)findViewById(R.id.play_btn);
        // layout 선언 및 각 해상도에 움직여야할 위치 setting
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Top margin by raw height band. For example, 1024 gets 380, 1280 gets 440 plus a 205x205
        // button, and 480 falls to the last band with 150.
        if (height >= 800 && height < 1024) {  //WVGA(HTC DZ)
    		params.setMargins(0,270,0,0);
        }else if(height == 1024){	//XGA
        	params.setMargins(0,380,0,0);
        }else if(height > 1024){	// XXHDPI
        	params.setMargins(0,440,0,0);
        	params.width = 205;
            params.height = 205;
        }else {//QVGA, HVGA, VGA
        	params.setMargins(0,150,0,0);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        play.setLayoutParams(params);

        play.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// running only builds dialogs or starts activities and returns, so the button is
        		// enabled again at once.
        		v.setClickable(false);
        		running();   
        		v.setClickable(true);
        	}
        });    
        
        //파일크기 가져오기
        PREF = getSharedPreferences("mov", MODE_PRIVATE);
        m_size = PREF.getInt("size", 0);
        
        // With no recorded size, an existing file's length is stored so that running's length
        // check accepts that copy as complete.
        if(m_size == 0){
        	f = new File(Environment.getExternalStorageDirectory()+dirPath, fileName);
        	
        	if(f.exists() && f.length()>0){
        		m_size = (int)f.length();
        		
        		SharedPreferences.Editor ed = PREF.edit();
        		ed.putInt("size", m_size);
        		ed.commit();
        	}
        } 
        // 어플 종료시 사용 될 핸들러..
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					mFlag = false;
				}
			}

		};

        // 어플 버전 체크.. 인터넷 접속이 되있지 않으면 pass
        fileUpdateChk();
	}
    
    private void fileUpdateChk () {    	
    	ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// If the service is unavailable, isConnected keeps its previous value, which is false on
		// first start.
		if (manager != null) {
			NetworkInfo ni = manager.getActiveNetworkInfo();
			if (ni == null || !ni.isAvailable() || !ni.isConnected()) {
				isConnected = false;
			} else {				
				isConnected = true;
			}
		}

		// Offline, the last saved list is parsed and the version recorded, but versionCheck is not
		// called, so no update prompt appears.
		if (!isConnected) {
			// 인터넷 연결 안됨. 
			readXml();
			chkUpdateVersion();						// 최초 xml 버전체크
		} else {
			// Network use on the main thread throws, so the list is fetched on a thread of its own;
			// the update prompt runs on the main thread.
			new Thread(new Runnable() {
				public void run() {
					downloadXml();
					readXml();
					chkUpdateVersion();						// 최초 xml 버전체크
					// mHandler was created on the main thread, so versionCheck and its dialog run
					// there after the list is saved and parsed.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							versionCheck();
						}
					}, 100);
				}
			}).start();
		}
    }    
    
	// 서버에서 받은 리스트 설정
	private void readXml() {
		try {
			// xml from sdcard load
			File dir = new File(Environment.getExternalStorageDirectory()+"/data/churchofgod/");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			File subdir = new File(Environment.getExternalStorageDirectory()+dirPath);
			if(!subdir.exists()) {
				subdir.mkdirs();
			}
			
			String xml_file_path = Environment.getExternalStorageDirectory() + dirPath + xml_file_nm;
			File file = new File(xml_file_path);
			
			// Without a saved file, arrFileList keeps whatever it held before.
			if (file.exists()) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parser = spf.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 외부 엔티티 처리 안 함
				try {
					// Turning these features off stops the parser from loading external entities;
					// a parser that rejects a feature is ignored and parsing goes on.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}

				MyXmlHandler handler = new MyXmlHandler();
				reader.setContentHandler(handler);
				FileInputStream fin = new FileInputStream(xml_file_path);
				try {
					reader.parse(new InputSource(fin));
				} finally {
					fin.close();
				}

				// The old list is emptied and then replaced by the new handler's list, so only the
				// latest parse is kept.
				if (arrFileList != null)
					arrFileList.clear();
				arrFileList = handler.list;
			}
		} catch (Exception ex) {
			Log.v("IntroVideo", ex.getMessage());
		}
	}
	
	// 서버의 xml파일에서 읽은 파일들의 내역중 안드로이드 용 버전코드 가져오는 부분
	private void chkUpdateVersion() {
		try {
			String file_no;
			int tmpSize;
			
			// Each entry is scanned, and when several have file_no "0", the last one's value wins.
			if (arrFileList != null && arrFileList.size() > 0) {				
				for (int i = 0; i < arrFileList.size(); i++) {
					
					HashMap<String, Object> item = arrFileList.get(i);

					file_no = item.get("file_no").toString().trim();
					// For the entry with file_no "0", file_size carries the version code. For
					// example, file_size "201301010" sets iRemote_ver to 201301010.
					tmpSize = Integer.parseInt(item.get("file_size").toString().trim());
					
					if (file_no.equals("0")) {
						setRemoteVer(tmpSize);
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	// 가져온 버전을 글로벌 변수에 셋팅
	private void setRemoteVer(int version) {
		iRemote_ver = version;
	}
	
	// 서버에있는 각종 파일 정보 리스트를 가져오는곳.... 
	private void downloadXml() {
		try {
			File dir = new File(Environment.getExternalStorageDirectory()+"/data/churchofgod/");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			
			// 다운로드 디렉토리 만들기
			File subdir = new File(Environment.getExternalStorageDirectory()+dirPath);		
			if(!subdir.exists()) {
				subdir.mkdirs();
			}
						
			URL url = new URL(str_file_xml_url);
			HttpURLConnection uCon = (HttpURLConnection)url.openConnection();
			uCon.setRequestMethod("GET");
			uCon.setDoInput(true);
			uCon.connect();
			
			// file download from server
			File f = new File(Environment.getExternalStorageDirectory()+dirPath, xml_file_nm);
			
			// Overwrites the previously saved list file that readXml parses next.
			FileOutputStream fout = new FileOutputStream(f);
			InputStream in = uCon.getInputStream();			
			int lengtotal = uCon.getContentLength();
			
			byte[] Buffer = new byte[1024]; 
			int lengnow = 0;
			int leng;
			// getContentLength returns -1 when the length is unknown, so the loop reads to end of
			// stream; otherwise it stops once the bytes read equal the reported total.
			while ((leng=in.read(Buffer))!=-1 && lengnow!=lengtotal) { 
				lengnow += leng; 
				fout.write(Buffer, 0, leng); 
			}
			
			fout.flush();
			fout.close();
			in.close();
		}catch (IOException  e) {
            e.printStackTrace();
        }
	}

	private void versionCheck() {
		// 버전 정보를 읽었고 설치된 버전과 다를 때만 업데이트 확인
		if (iRemote_ver != 0 && MyAppVersion != iRemote_ver) {
	            new AlertDialog.Builder(main.this)
	            .setTitle(
	            		getResources().getString(R.string.app_name))
	            		.setMessage(
	            				getResources().getString(R.string.msg_q_update_app))
	            				.setPositiveButton(
	            						getResources().getString(R.string.bt_yes),
	            						new DialogInterface.OnClickListener() {
	            							public void onClick(DialogInterface dialog,
	            									int whichButton) {
	            								// Creates the folder that ApkDownload is told to
	            								// write into, before it starts.
	            								chkDownloadDir();	// 다운로드 경로 있는지 확인												
	            								Intent intent = new Intent(main.this,ApkDownload.class);
	            								intent.putExtra("app_title", getString(R.string.app_name)); 
	            								intent.putExtra("fileName", str_apk_file_nm);
	            								intent.putExtra("urlPath", str_apk_url_path);
	            								intent.putExtra("downloadDir", Environment.getExternalStorageDirectory()+downDirName);
	            								startActivityForResult(intent, DOWNLOAD_ACTIVITY);
	            							}
	            						})
	            						.setNegativeButton(
	            								getResources().getString(R.string.bt_no),
	            								new DialogInterface.OnClickListener() {
	            									public void onClick(DialogInterface dialog,
	            											int whichButton) {
	            									}
	            								}).show();            	
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// 다운로드 정상적으로 수행 됬음...
			if (requestCode == DOWNLOAD_ACTIVITY && resultCode == RESULT_OK) {												
				// Rebuilt from the same folder and file name that versionCheck passed to
				// ApkDownload.
				String tmpfilePath = Environment.getExternalStorageDirectory()+downDirName+str_apk_file_nm;
				File apkFile = new File(tmpfilePath);
				// An APK for another package or with other signatures is deleted and never handed
				// to the installer.
				if (!isSignedAsThisApp(tmpfilePath)) {
					apkFile.delete();
					return;
				}
															
				Intent apk_intent = new Intent(Intent.ACTION_VIEW);
				apk_intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				// Launching the installer from a URI with this flag starts it as a task of its
				// own.
				apk_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(apk_intent);
			}				
		} catch (Exception e) {
		}		
	}
	
	// 내려받은 apk가 현재 설치된 어플과 같은 패키지, 같은 서명인지 확인
	private boolean isSignedAsThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			// An unreadable archive, one without signatures, or one for a different package is
			// rejected before the installed package is queried.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares both signature arrays in order with Signature.equals, so the
			// count and each entry must match.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	private void chkDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/data/churchofgod/");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File subdir = new File(Environment.getExternalStorageDirectory() + downDirName);
		if (!subdir.exists()) {
			subdir.mkdirs();
		}
	}
	
    public void running(){
    	//파일크기 가져오기
    	networkStatus = common.networkStatus(this);
    	// With no network the server check is skipped, and after one nonzero result it is not
    	// repeated.
    	if(networkStatus != common.NETWORK_NONE && chkUpdate == 0){
    		chkUpdate = common.chkUpdate(this, fileUrl, m_size);
    	}
    	
    	// Preferences are read again here, so values written since onCreate are used.
    	PREF = getSharedPreferences("mov", MODE_PRIVATE);
    	m_size = PREF.getInt("size", 0);
    	update = PREF.getBoolean("update", false);
    	
    	//local file 읽어오기
    	f = new File(Environment.getExternalStorageDirectory()+dirPath, fileName);
    	
    	// 파일이 존재하고 사이즈가 갖을 경우
    	if(f.exists() && f.length()>0 && f.length()==m_size){
    		networkStatus = common.networkStatus(this);
    		// A stored copy flagged for update is offered for download again only when a network
    		// is present; otherwise it plays directly.
    		if(update&&networkStatus!=common.NETWORK_NONE){
    			msg = getResources().getString(R.string.d_update)
    			+
    			getResources().getString(R.string.q_download)
    			+
    			getResources().getString(R.string.info_delete);

    			new AlertDialog.Builder(main.this)
    			.setTitle(getResources().getString(R.string.t_notice))
    			.setMessage(msg)
    			.setPositiveButton(getResources().getString(R.string.bt_download), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					if(networkStatus!=common.NETWORK_NONE){

			    			// The stored copy is deleted before actDownload shows its own
			    			// confirmation.
			    			f.delete();
			    			actDownload(networkStatus);
    					}
    				}
    			})
    			.setNeutralButton(getResources().getString(R.string.bt_exist_play), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					Intent intent = new Intent(main.this,view.class);
    					intent.putExtra("fileName", fileName);
    					startActivity(intent);
    				}
    			})
    			.show();
    		}else{
				Intent intent = new Intent(this,view.class);
		        intent.putExtra("fileName", fileName);
				startActivity(intent);
    		}    		
    	}else{
    		// 파일이 존재하지 않는 경우
    		if(update){
    			// An incomplete copy flagged for update is removed before a new download is
    			// offered.
    			f.delete();
    			Log.v(TAG,"UPDATE is TRUE. File Deleted!");
    		}

        	networkStatus = common.networkStatus(this);
        	// Without a network, a toast is shown and neither download nor streaming is offered.
        	if(networkStatus!=common.NETWORK_NONE){
				new AlertDialog.Builder(main.this)
				.setTitle(getResources().getString(R.string.t_notice))
				.setMessage(getResources().getString(R.string.d_select))
				.setPositiveButton(getResources().getString(R.string.bt_downplay),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 메모리 크기 비교
								if(common.sdStatus()){
									File path = Environment.getExternalStorageDirectory();						
									StatFs stat = new StatFs(path.getPath());	
									
									long blockSize = stat.getBlockSize();
									long availableBlocks = stat.getAvailableBlocks();
									// Free bytes are computed in long. For example, 50,000 free
									// blocks of 4096 bytes give 204,800,000 bytes.
									long nowMemory = availableBlocks*blockSize;
									
									if(m_size==0){
										m_size=114215185;	// 예외를 처리하기 위해 최대 사용 예상용량을 넣음
									}

									// Equal space counts as too little; only strictly more free
									// space than the expected size leads to actDownload.
									if(nowMemory<=m_size){
										makeToast(getResources().getString(R.string.err_space)
												+getResources().getString(R.string.info_down_size)
												+Formatter.formatFileSize(main.this, m_size)
												+getResources().getString(R.string.info_cur_space)
												+Formatter.formatFileSize(main.this, nowMemory));
									}else{
										actDownload(networkStatus);			
									}
								}else{
									makeToast(getResources().getString(R.string.err_sd));
								}
							}
						}).setNeutralButton(
								getResources().getString(R.string.bt_realtime),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										actStream(networkStatus);
									}
								})
								.setNegativeButton(
										getResources().getString(R.string.bt_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
											}
										}).show();
        	}else{
        		// 토스트 메시지
        		makeToast(
        				getResources().getString(R.string.err_network));
        	}
    	}
    }
    
    public void actDownload(int net_status){
		Intent intent = new Intent(main.this,download.class);
		intent.putExtra("fileName", fileName);
		intent.putExtra("fileUrl", fileUrl);
		
		// With no recorded size, this fixed byte count is shown in the message and kept in the
		// field until running rereads the preferences.
		if(m_size==0){
			m_size = 112508832;
		}
		
		// 다운로드 전 다이얼로그
		msg = getResources().getString(R.string.info_down_size)
		+Formatter.formatFileSize(this, m_size);
		
		// Mobile adds the d_status_data notice before the question.
		if(net_status==common.NETWORK_3G){
			msg+=
				getResources().getString(R.string.d_status_data)
				+getResources().getString(R.string.q_download);
		}else{
			msg+=getResources().getString(R.string.q_download);
		}

		new AlertDialog.Builder(main.this)
		.setTitle(getResources().getString(R.string.t_notice))
		.setMessage(msg)
		.setPositiveButton(getResources().getString(R.string.bt_download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The download screen starts only after the user confirms.
				startActivity(intent);
			}
		})
		.setNegativeButton(getResources().getString(R.string.bt_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
    }
    
    public void actStream(int net_status){
		Intent intent = new Intent(main.this,stream.class);
		intent.putExtra("fileUrl", fileUrl);
		
		// Only a mobile connection needs confirmation; any other status starts streaming at once.
		if(net_status==common.NETWORK_3G){
			msg = getResources().getString(R.string.d_status_data)
					+getResources().getString(R.string.q_play);
			
			new AlertDialog.Builder(main.this)
			.setTitle(getResources().getString(R.string.t_notice))
			.setMessage(msg)
			.setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivity(intent);
					}
			})
			.setNegativeButton(getResources().getString(R.string.bt_cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}else{
			startActivity(intent);
		}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Item id 1 deletes the stored video and id 2 downloads it again; onOptionsItemSelected
    	// switches on these ids.
    	menu.add(0, 1, 1, getResources().getString(R.string.menu_del));
    	menu.add(0, 2, 2, getResources().getString(R.string.menu_re));
    	return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
       	// The path is rebuilt on each selection, so the delete branch sees the file as it is on
       	// disk now.
       	f = new File(Environment.getExternalStorageDirectory()+dirPath, fileName);
       	
        switch (item.getItemId()) {
        case 1:
            if(f.exists()){
              	new AlertDialog.Builder(main.this)
    			.setTitle(getResources().getString(R.string.t_notice))
    			.setMessage(getResources().getString(R.string.q_del))
    			.setPositiveButton(getResources().getString(R.string.bt_delete), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    		          	// Only the file is deleted; the "size" preference is left as it was.
    		          	f.delete();
    		          	makeToast(
    		          			getResources().getString(R.string.info_success));
    				}
    			})
    			.setNegativeButton(getResources().getString(R.string.bt_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
    			}).show();
            }else{
            	makeToast(
            			getResources().getString(R.string.err_file));
            }
            break;
        case 2:
        	networkStatus = common.networkStatus(this);
        	// With no network, selecting download does nothing and shows no message.
        	if(networkStatus!=common.NETWORK_NONE){
        		actDownload(networkStatus);    	
        	}
        	break;
        }
		return false;
    } 
    
    /**
     * Static, so it holds the most recent toast across instances of this activity.
     */
    private static Toast _toast = null;    
	public void makeToast(String str){
		// The application context keeps the toast from depending on this activity's context.
		_toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}   
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// 뒤로가기를 2초 안에 두 번 누르면 종료
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			if(keyCode==KeyEvent.KEYCODE_BACK){
				// The first press shows a toast, sets mFlag and schedules message 0 for two
				// seconds later. For example, presses at 0 s and 1.5 s close the screen, while
				// presses at 0 s and 2.5 s only show the toast again.
				if(mFlag==false){
					makeToast(getResources().getString(R.string.info_exit));
					mFlag = true;
					
					mHandler.sendEmptyMessageDelayed(0, 2000);

				}else{
					finish();
					result = super.onKeyDown(keyCode, event);
				}				
				
			}else{
				result = super.onKeyDown(keyCode, event);		
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}  
}
