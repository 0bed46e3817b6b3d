/*
 * Shows which removable storage volume is present and lists the files on it. The list refreshes on
 * resume, on a button press, and on mount or unmount broadcasts. Each refresh takes the volume
 * paths from FileUtils.getExternalPath, drops the internal emulated storage path, labels the
 * button with the first remaining path, and starts a UIDataThread that reads that volume's files
 * off the main thread. Results return through the main-thread handler, the only place mFileList is
 * assigned and a new UsbListAdapter is bound. The receiver is registered in onStart and
 * unregistered in onStop, so mount events are seen only while the screen is visible.
 */
package com.dorsazo.factorymode;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsazo.factorymode.custom.FileEntity;
import com.dorsazo.factorymode.custom.UsbListAdapter;
import com.dorsazo.factorymode.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class UsbCheckActivity extends BaseActivity {
    private static final int CHANG_UI = 0;
    private static final int UPDATE_UI = 1;
    private static final int FINISH = 2;
    private static final int UPDATE = 3;    
    private Context mContext;
    private Button usb_device_button;
    private ListView usb_device_listview;
    private TextView info;
    private String usbPath = "/storage/0CE0-2AA2";
    private UsbListAdapter adapter;
     /**
      * Files of the volume being shown, and the list the current UsbListAdapter was built from; it
      * is assigned only inside the handler, on the main thread.
      */
     private List<FileEntity> mFileList = new ArrayList<>();
     /**
      * mPathList holds every external path from the last scan, and mUSBPathList holds the same
      * paths minus internal storage; getUsbDevices rebuilds both on each call.
      */
     private List<String> mPathList = new ArrayList<>();
     private List<String> mUSBPathList = new ArrayList<>();
     /**
      * Only the most recently started scan thread is kept here; starting a new one neither stops
      * nor waits for an earlier one.
      */
     private Thread uidataThread;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = UsbCheckActivity.this;
        setContentView(R.layout.usb_check);
        init();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so register and unregister stay paired across
        // each start/stop cycle.
        registerReceiver();
    }
    @Override
    protected void onResume() {
        super.onResume();
         info = findViewById(R.id.info);
        setInfoView(info);
        getPermissions();
        // Rescans on every resume, so a volume added or removed while the screen was hidden is
        // picked up.
        getUsbDevices();
        // message 2000 matches no case in the handler
        handler.sendEmptyMessageDelayed(2000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the delayed message queued in onResume, so a pause within that second leaves
        // nothing pending.
        handler.removeMessages(2000);
    }

    @Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {

	}


    /**
     * Asks at runtime only for whichever of the two storage permissions is not yet granted, under
     * request code 100; below API 23 nothing is asked. The scan in onResume runs right after
     * without waiting for the answer.
     */
    private void getPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 100);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The delete key closes the screen, but the event is still passed on to the base class.
        if(keyCode== KeyEvent.KEYCODE_DEL){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    
    @Override
    public String OnActivityAction(int keyAction) {
        return "";
    }
    
    private void init(){
        usb_device_button = findViewById(R.id.usb_device_button);
        usb_device_listview = findViewById(R.id.usb_device_listview);

        // Pressing the button forces a full rescan of volumes and files.
        usb_device_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUsbDevices();
            }
        });

    }
    /**
     * Rebuilds the path lists, sets the button label, and starts a file scan whether or not a USB
     * path was found.
     */
    private void getUsbDevices(){

        if (mPathList != null){
            mPathList.clear();
        }

        if(mUSBPathList != null){
            mUSBPathList.clear();
        }
        // The lists were cleared above, but mPathList is then replaced by the new list from
        // FileUtils rather than refilled.
        mPathList = FileUtils.getExternalPath(mContext,"USB");

        for(int i = 0; i < mPathList.size(); i++){
            Log.d("SDX","---------  : "+mPathList.get(i).toString());
                 // The internal emulated storage path is left out; with paths /storage/emulated/0
                 // and /storage/usb1, only /storage/usb1 is kept.
                 if (mPathList.get(i).toString().equals("/storage/emulated/0")){

                 }else{
                     mUSBPathList.add(mPathList.get(i).toString());
                 }
        }

        if(mUSBPathList != null && mUSBPathList.size() > 0){
            // Only the first USB path is shown, as its name, " :" and the path.
            usb_device_button.setText(FileUtils.getExternalName(mContext,mUSBPathList.get(0).toString())+" :" +mUSBPathList.get(0));

            initData();
        }else{
            usb_device_button.setText(getString(R.string.no_usb_device));
            initData();
        }
        

    }

    /**
     * Each call creates and starts a fresh thread, since a Thread object can be started only once.
     */
    private void initData(){
        uidataThread = new UIDataThread();
        uidataThread.start();
    }

    /** 注册广播接收 */
    public void registerReceiver() {
	IntentFilter filter = new IntentFilter();
	filter.addAction("android.intent.action.MEDIA_MOUNTED");
	filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
	// 必须要有此行，否则无法收到广播
	filter.addDataScheme("file");

	mUsbReceiver = new USBReceiver();
	// Registered on the activity context without a handler, so onReceive runs on the main thread
	// and may touch views directly, as the unmount case does through getUsbDevices.
	mContext.registerReceiver(mUsbReceiver, filter);
}
    /** 取消注册广播接收 */
public void unregisterReceiver() {
	// Throws IllegalArgumentException if the receiver is not registered; onStart and onStop keep
	// the calls paired.
	mContext.unregisterReceiver(mUsbReceiver);
}
private USBReceiver mUsbReceiver;
private class USBReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		UsbDevice usbDevice = intent
				.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		String action = intent.getAction();
		switch (action) {
		// The mounted volume path comes from the broadcast's file: URI. It is sent as CHANG_UI
		// so the button and list change on the main thread.
		case "android.intent.action.MEDIA_MOUNTED":
        String path= intent.getData().getPath();
        Message message  = handler.obtainMessage();
        message.obj = path;
        message.what = CHANG_UI;
            Log.d("SDX", "=====插入USB设备======"+path);
        handler.sendMessage(message); 
        
	            break;
		case "android.intent.action.MEDIA_UNMOUNTED":
       Log.d("SDX", "=====拔出USB设备======");

		    // An unmount carries no path to show, so all volumes are scanned again and the next
		    // remaining one, if any, is picked.
		    getUsbDevices();
			break;
		}

	}
    
}

/**
 * Main-thread handler. CHANG_UI loads the files under msg.obj and then chains UPDATE_UI. UPDATE_UI
 * takes the scan's list from msg.obj, if any, and binds a new adapter to mFileList. FINISH closes
 * the screen and UPDATE rescans.
 */
Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANG_UI:
                            msg.what = CHANG_UI;
                            
                            String path = (String) msg.obj;
                            // Labels the button with the mounted path itself, not with the first
                            // entry of mUSBPathList.
                            usb_device_button.setText(FileUtils.getExternalName(mContext,path)+" :" +path);


							if (mFileList != null) {
									mFileList.clear();
							}
							  // This file read runs on the main thread, unlike the scan in
							  // UIDataThread.
							  mFileList = FileUtils.initFileList(mContext, path, path);


							// UPDATE_UI is sent with no obj, so it binds the mFileList just
							// loaded.
							handler.sendEmptyMessage(UPDATE_UI);
				break;
			case UPDATE_UI:
				// A list from UIDataThread replaces mFileList; with no obj, the current list is
				// bound again.
				if (msg.obj != null) {
						mFileList = (List<FileEntity>) msg.obj;
				}
				if (mFileList != null) {
						Log.d("SDX", "uiHandler--->UPDATE_UI");
						// A new adapter is bound each time instead of notifying the old one, so
						// the ListView shows only the new list.
						adapter = new UsbListAdapter(mContext, mFileList);
						usb_device_listview.setAdapter(adapter);
				}
								
				break;

			case FINISH:
			    finish();
			   break;
			   
			case UPDATE:
			    
			    getUsbDevices();
			    
			   break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
    

    /**
     * Background scan: picks the first USB path, loads its files into a list of its own, then posts
     * it with UPDATE_UI so mFileList and the ListView are touched only on the main thread. With no
     * USB volume the list is emptied.
     */
    class UIDataThread extends Thread {

		@Override
		public void run() {
			super.run();
		    // The paths are read again here rather than from mUSBPathList, so this thread shares
		    // no list with the main thread; the emulated storage path is skipped the same way.
		    List<String> pathList = FileUtils.getExternalPath(mContext,"USB");
		    String path = null;
		    for(int i = 0; i < pathList.size(); i++){
               if (pathList.get(i).toString().equals("/storage/emulated/0")){
                   continue;
               }else{
                path  =  pathList.get(i).toString();
                break;
                }

            }
            
		    List<FileEntity> fileList = path == null ? new ArrayList<FileEntity>() : FileUtils.initFileList(
					mContext, path, path);

			handler.obtainMessage(UPDATE_UI, fileList).sendToTarget();
		}

	}
    
}
