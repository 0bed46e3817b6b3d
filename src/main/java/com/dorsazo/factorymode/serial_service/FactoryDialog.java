/*
 * Shows a factory menu as a system alert dialog pinned to the left edge, 540 pixels wide and full
 * height. onCreate loads the layout, builds seven rows with initData and binds them to a
 * MenuListAdapter on a focusable ListView that starts on row 0. The list's selection callback
 * stores the selected position, which onKeyDown reads for left and right keys; every key is then
 * passed on to the Dialog's default handling.
 */
package com.dorsazo.factorymode.serial_service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsazo.factorymode.App;
import com.dorsazo.factorymode.R;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;

import java.util.ArrayList;
import java.util.List;

public class FactoryDialog extends Dialog implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
	private ListView mListView;
	private MenuListAdapter mAdapter;
	private Context mContext;
	/**
	 * Static, so it is shared by every instance; initData empties it, and onCreate then replaces
	 * it with the list initData returns.
	 */
	private static List<MenuItem> mList = new ArrayList<MenuItem>();
	
	/**
	 * The context is kept for the MenuListAdapter built later in onCreate.
	 */
	public FactoryDialog(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public FactoryDialog(Context context, int theme) {
		super(context, theme);
		Log.d("","=====FactoryMenuDialog==========");
		this.mContext = context;
	}
	protected FactoryDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.factory_dialog);
		Log.d("","=====FactoryMenuDialog===onCreate=======");

		getWindow().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// TYPE_SYSTEM_ALERT makes the dialog an overlay window of its own rather than part of an
		// activity's window.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		android.view.WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.height=WindowManager.LayoutParams.MATCH_PARENT;
		wl.width=540;
		getWindow().setAttributes(wl);
		mListView = (ListView) findViewById(R.id.list);
		mList = initData();
		// The rows must exist before the adapter is built, since the adapter is handed the list
		// here.
		mAdapter =new MenuListAdapter(mContext,mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);

		mListView.setFocusable(true);
		mListView.setSelection(0);//设置默认选中项
	}


	/**
	 * Clears the static list, then builds and returns a separate new list of seven rows: white
	 * balance, hotkey, aging, version, power on mode, reset, and an unlabeled row holding the
	 * serial number from ModeSetting. Every status starts false.
	 */
	public static List<MenuItem> initData() {
		mList.clear();
		List<MenuItem> menuItems = new ArrayList<MenuItem>();

		MenuItem whiteBalance = new MenuItem(0, "White Balance ",2,false,"");
		MenuItem factoryHotkey = new MenuItem(1, "Factory hotkey",0,false,"");
		MenuItem agingMode = new MenuItem(2, "Aging Mode ",0, false,"");
		// The version text is read from App each time the rows are built.
		MenuItem version = new MenuItem(3, "Version",1, false,App.getSystemVersion());
		MenuItem power_onMode = new MenuItem(4, "Power on Mode ",3,false,"");
		MenuItem factoryReset = new MenuItem(5, "Factory Reset ",0, false,"");
		MenuItem sn = new MenuItem(5, "",1, false,ModeSetting.getInstance().getSNAddress());

		
		menuItems.add(whiteBalance);
		menuItems.add(factoryHotkey);
		menuItems.add(agingMode);
		menuItems.add(version);
		menuItems.add(power_onMode);
		menuItems.add(factoryReset);
		menuItems.add(sn);

		return menuItems;
	}
	
	@Override
	public void show(){
		Log.d("","====show===A==");
		super.show();
		Log.d("","====show===B==");
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("","=onKeyDown="+keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (itemSelectetPosition==0) {
				}
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Stays -1 until the list reports a selection through onItemSelected.
	 */
	private int itemSelectetPosition = -1;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("","=onItemClick=:"+position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d("","=onItemSelected=:"+position);
		itemSelectetPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
