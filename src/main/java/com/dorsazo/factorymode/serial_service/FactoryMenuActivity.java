/*
 * Shows the factory menu as an activity window. onCreate sizes a transparent, undimmed window,
 * builds the rows with initData and binds them to a MenuListAdapter on a focusable ListView. D-pad
 * left or right on the selected row changes a system property or a ModeSetting value, then
 * updateData rebuilds the shared row list and refreshes the adapter. Because each row's list
 * position equals its index, onKeyDown and onItemClick switch on positions. OnActivityAction lets
 * the base activity close the screen or request a delayed refresh through mTvHandler.
 */
package com.dorsazo.factorymode.serial_service;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsazo.factorymode.App;
import com.dorsazo.factorymode.BaseActivity;
import com.dorsazo.factorymode.R;
import com.dorsazo.factorymode.bluetooth.BluetoothUtils;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;
import com.dorsazo.factorymode.utils.SystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FactoryMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
	private ListView mListView;
	private MenuListAdapter mAdapter;
	private Context mContext;
	private TextView date;
	/**
	 * The pattern puts Chinese year, month and day markers before a 24-hour time.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	/**
	 * Static and shared by initData and updateData; initData clears and refills this same object
	 * on every rebuild.
	 */
	private static List<MenuItem> mList = new ArrayList<MenuItem>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.factory_dialog);
		Log.d("", "=====FactoryMenuDialog===onCreate=======");

		getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// An empty persist.sys.ui_type selects a 1080 by 1740 window; any other value halves both
		// sides to 540 by 870.
		if (SystemProperties.get("persist.sys.ui_type", "").equals("")) {
			wl.height = 1740;
			wl.width = 1080;
		} else {
			wl.height = 870;
			wl.width = 540;
		}
		getWindow().setAttributes(wl);
		//set bg trans
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		//set bg had not dim
		getWindow().setDimAmount(0.0f);
		
		// setContentView must run first, because these lookups search the loaded layout.
		mListView = (ListView) findViewById(R.id.list);
		date = (TextView) findViewById(R.id.date);

		mList = initData();
		mAdapter =new MenuListAdapter(mContext,mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);

		mListView.setFocusable(true);
		mListView.setSelection(0);//设置默认选中项

		// The date is set once at creation and does not update afterwards.
		date.setText("Date:"+getDeviceTime());
	}

	@Override
	public String getDeviceTime(){
		Date date=new Date(System.currentTimeMillis());
		return simpleDateFormat.format(date);
	}

	/**
	 * Built with no explicit looper, so it runs on the thread that creates the activity; message
	 * 1000 calls updateData there.
	 */
	Handler mTvHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1000)
				updateData();
		}
	};

	@Override
	public String OnActivityAction(int action) {
		Log.d("","======OnActivityAction======"+action);
		// Action 26 closes the screen, and 1000 schedules a refresh 800 ms later. Every other
		// action is ignored, and the result is always an empty string.
		if(action==26){
			finish();
		}else if(action==1000){
			mTvHandler.sendEmptyMessageDelayed(1000, 800);
		}
		return "";
	}
	
	@Override
	public void updateBgColor(boolean isopen,int r,int g,int b){
	}

	/**
	 * Refills the static list in place, in order of index from 0 to 15. The hotkey and aging rows
	 * take their status from system properties, and the color and gain rows take their values from
	 * ModeSetting.
	 */
	public static List<MenuItem> initData() {
		mList.clear();

		MenuItem whiteBalance = new MenuItem(0, "White Balance ",2,false,"");
		MenuItem factoryHotkey = new MenuItem(1, "Factory hotkey", 0, SystemProperties.getBoolean("persist.sys.factory_serialport",false),"");
		MenuItem agingMode = new MenuItem(2, "Aging Mode ",0, SystemProperties.getBoolean("persist.sys.aging",false),"");
		MenuItem version = new MenuItem(3, "Version",1, false, App.getSystemVersion());
		MenuItem power_onMode = new MenuItem(4, "Power on Mode ",3,false,"");
		MenuItem factoryReset = new MenuItem(5, "Factory Reset ",0, false,"");
		// The serial number row has index 6, an empty label and type 6.
		MenuItem sn = new MenuItem(6, "",6, false,ModeSetting.getInstance().getSNAddress());


		mList.add(whiteBalance);
		mList.add(factoryHotkey);
		mList.add(agingMode);
		mList.add(version);
		mList.add(power_onMode);
		mList.add(factoryReset);
		mList.add(sn);

		MenuItem source = new MenuItem(7, "Source",5, false,"");
		MenuItem color = new MenuItem(8, "Color",5, false,""+ModeSetting.getInstance().getColorTemperature());
		MenuItem rgain =null;
		MenuItem ggain =null;
		MenuItem bgain =null;
		MenuItem roffset=null;
		MenuItem goffset=null;
		MenuItem boffset=null;
		Log.d("","==============ModeSetting.getInstance().getColorTemperature():"+ModeSetting.getInstance().getColorTemperature());
		// At temperature 0 the color row reads normal, gains show raw and offsets show 128. At 1
		// (WARM) or 2 (COLD) gains show minus 128 and offsets show 0; for example, an R gain of
		// 200 displays as 72.
		if (ModeSetting.getInstance().getColorTemperature()==0){
			color.setMenuVal("normal");
			rgain = new MenuItem(9, "R gain",5, false,""+ModeSetting.getInstance().getRGBgain(1));
			ggain = new MenuItem(10, "G gain",5, false,""+ModeSetting.getInstance().getRGBgain(2));
			bgain = new MenuItem(11, "B gain",5, false,""+ModeSetting.getInstance().getRGBgain(3));

			roffset = new MenuItem(12, "R offset",6, false,"128");
			goffset = new MenuItem(13, "G offset",6, false,"128");
			boffset = new MenuItem(14, "B offset",6, false,"128");
		}else if (ModeSetting.getInstance().getColorTemperature()==1){
			color.setMenuVal("WARM");
			rgain = new MenuItem(9, "R gain",5, false,""+(ModeSetting.getInstance().getRGBgain(1)-128));
			ggain = new MenuItem(10, "G gain",5, false,""+(ModeSetting.getInstance().getRGBgain(2)-128));
			bgain = new MenuItem(11, "B gain",5, false,""+(ModeSetting.getInstance().getRGBgain(3)-128));
			roffset = new MenuItem(12, "R offset",6, false,"0");
			goffset = new MenuItem(13, "G offset",6, false,"0");
			boffset = new MenuItem(14, "B offset",6, false,"0");
		}else if (ModeSetting.getInstance().getColorTemperature()==2){
			color.setMenuVal("COLD");
			rgain = new MenuItem(9, "R gain",5, false,""+(ModeSetting.getInstance().getRGBgain(1)-128));
			ggain = new MenuItem(10, "G gain",5, false,""+(ModeSetting.getInstance().getRGBgain(2)-128));
			bgain = new MenuItem(11, "B gain",5, false,""+(ModeSetting.getInstance().getRGBgain(3)-128));
			roffset = new MenuItem(12, "R offset",6, false,"0");
			goffset = new MenuItem(13, "G offset",6, false,"0");
			boffset = new MenuItem(14, "B offset",6, false,"0");
		}
		// The Bluetooth row sits at position 15, which onItemClick opens.
		MenuItem bluetooth = new MenuItem(15, "Bluetooth",1, false,"点击进入查看");
		mList.add(source);
		mList.add(color);

		mList.add(rgain);
		mList.add(ggain);
		mList.add(bgain);
		mList.add(roffset);
		mList.add(goffset);
		mList.add(boffset);
		mList.add(bluetooth);
		return mList;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("","=onKeyDown="+keyCode+"  "+itemSelectetPosition);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Switches on the position last reported by onItemSelected; before any selection
				// that is -1, which matches no case.
				switch (itemSelectetPosition) {
					case 0:
						break;
					// A missing property reads as false, so the first press sets it to true.
					case 1:
						//change factory hotkey
						if(SystemProperties.getBoolean("persist.sys.factory_serialport",false))
							SystemProperties.set("persist.sys.factory_serialport", "false");
						else
							SystemProperties.set("persist.sys.factory_serialport", "true");
						break;
					case 2:
						//change aging mode
						if(SystemProperties.getBoolean("persist.sys.aging",false))
							SystemProperties.set("persist.sys.aging", "false");
						else
							SystemProperties.set("persist.sys.aging", "true");
						break;
					// The toast says the device powers on automatically and this setting may not
					// be changed.
					case 4:
						Toast.makeText(mContext,"上电模式为：上电自动开机，不允许修改！", Toast.LENGTH_SHORT).show();
						break;
					case 5:
						break;
					// Right steps the color temperature 0 to 1 to 2 and back to 0; left steps the
					// reverse way. The second argument is always 1.
					case 8:
						if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
							if (ModeSetting.getInstance().getColorTemperature()==0) {
								ModeSetting.getInstance().SetColorTemperature(1, 1);
							}else if (ModeSetting.getInstance().getColorTemperature()==1) {
								ModeSetting.getInstance().SetColorTemperature(2, 1);
							}else if (ModeSetting.getInstance().getColorTemperature()==2) {
								ModeSetting.getInstance().SetColorTemperature(0, 1);
							}
						}else {
							if (ModeSetting.getInstance().getColorTemperature()==0) {
								ModeSetting.getInstance().SetColorTemperature(2, 1);
							}else if (ModeSetting.getInstance().getColorTemperature()==1) {
								ModeSetting.getInstance().SetColorTemperature(0, 1);
							}else if (ModeSetting.getInstance().getColorTemperature()==2) {
								ModeSetting.getInstance().SetColorTemperature(1, 1);
							}
						}
					break;
						// Steps the R gain by one within 0 to 255 and wraps at the ends: 255 plus
						// right gives 0, 0 plus left gives 255, and 100 plus left gives 99.
						// gainSetting takes the channel first, with the new value in that
						// channel's slot and 0 in the others.
						case 9:
							int R,G,B;
							R = ModeSetting.getInstance().getRGBgain(1);
							if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
								if (R<255) {
									ModeSetting.getInstance().gainSetting(1,R+1,0,0);
								}else if (R>=255) {
									ModeSetting.getInstance().gainSetting(1,0,0,0);
								}
							}else {
								if (R>0) {
									ModeSetting.getInstance().gainSetting(1,R-1,0,0);
								}else if (R<=0) {
									ModeSetting.getInstance().gainSetting(1,255,0,0);
								}
							}
							break;
						// Same stepping for G, using channel 2 and the second value slot.
						case 10:
							G = ModeSetting.getInstance().getRGBgain(2);
							if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
								if (G<255) {
									ModeSetting.getInstance().gainSetting(2,0,G+1,0);
								}else if (G>=255) {
									ModeSetting.getInstance().gainSetting(2,0,0,0);
								}
							}else {
								if (G>0) {
									ModeSetting.getInstance().gainSetting(2,0,G-1,0);
								}else if (G<=0) {
									ModeSetting.getInstance().gainSetting(2,0,255,0);
								}
							}
							break;
						// Same stepping for B, using channel 3 and the third value slot.
						case 11:
							B = ModeSetting.getInstance().getRGBgain(3);
							if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
								if (B<255) {
									ModeSetting.getInstance().gainSetting(3,0,0,B+1);
								}else if (B>=255) {
									ModeSetting.getInstance().gainSetting(3,0,0,0);
								}
							}else {
								if (B>0) {
									ModeSetting.getInstance().gainSetting(3,0,0,B-1);
								}else if (B<=0) {
									ModeSetting.getInstance().gainSetting(3,0,0,255);
								}
							}
							break;
				}
				// Runs after every left or right press, even on rows with no action, so the
				// refreshed property and gain values appear.
				updateData();
				break;
			// Delete clears the stored IR code with an empty array before finishing, just as back
			// does.
			case KeyEvent.KEYCODE_DEL:
				App.setIR_code(new byte[]{});
				finish();
				break;
			case KeyEvent.KEYCODE_BACK:
				App.setIR_code(new byte[]{});
				finish();
				break;
		}
		
		// Every key, handled above or not, still goes to the base class.
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Stays -1 until the list reports a selected row.
	 */
	private int itemSelectetPosition = -1;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("","=onItemClick=:"+position);
        // Position 15 is the Bluetooth row; the adapter is enabled before BluetoothActivity in
        // this package is started.
        if (position==15){
			BluetoothUtils.enableBluetoothAdapter();
			ModeSetting.getInstance().startAppActivity(this,"com.dorsazo.factorymode","com.dorsazo.factorymode.bluetooth.BluetoothActivity");
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d("","=onItemSelected=:"+position);
		itemSelectetPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	/**
	 * initData refills the static list before it is handed to the adapter. The null check skips
	 * the refresh if this runs before onCreate has built the adapter. The log reads position 8,
	 * the Color row.
	 */
	public void updateData(){
		initData();
		if(mAdapter!=null){
			Log.d("","UPDATE_UI  "+mList.get(8).getMenuVal());
			mAdapter.setData(mList);
			mAdapter.notifyDataSetChanged();
		}
	}
}
