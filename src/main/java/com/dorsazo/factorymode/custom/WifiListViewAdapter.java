/*
 * mAccessPoints picks the source: while it is non-null, getCount, getItem and getView all read it,
 * and otherwise they read mList. refreshData swaps the source and notifies the view to redraw.
 * getItem therefore returns an AccessPoint or a WifiBean depending on the mode, so callers must
 * check the type. Both modes share the item_wifi row layout.
 */
package com.dorsazo.factorymode.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.factorymode.R;
import com.dorsazo.factorymode.wifi.AccessPoint;

import java.util.List;

/**
 * Lists the WifiBeans it was built with until refreshData hands it access points; a null list
 * from refreshData goes back to the WifiBeans.
 */
public class WifiListViewAdapter extends BaseAdapter {
    private List<WifiBean> mList;
    private List<AccessPoint> mAccessPoints;
    private LayoutInflater mInflater;

    public WifiListViewAdapter(List<WifiBean> list, Context context) {
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    public void refreshData(List<AccessPoint> accessPoints) {
        mAccessPoints = accessPoints;
        // Makes the list view call getCount and getView again against the new source.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mAccessPoints != null) {
            return mAccessPoints.size();
        }
        // mList is only read here, never replaced, so it is always there to fall back to.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mAccessPoints != null) {
            return mAccessPoints.get(position);
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused. Each branch below sets both text fields, so a recycled row keeps no
            // old text.
            convertView = mInflater.inflate(R.layout.item_wifi, parent, false);
        }
        TextView ssid = convertView.findViewById(R.id.wifi_ssid);
        TextView level = convertView.findViewById(R.id.wifi_level);
        if (mAccessPoints != null) {
            AccessPoint accessPoint = mAccessPoints.get(position);
            ssid.setText(accessPoint.ssid);
            // getLevel maps the RSSI to 0..4, the same scale as the WifiBean levels.
            level.setText(String.valueOf(accessPoint.getLevel()));
        } else {
            WifiBean bean = mList.get(position);
            ssid.setText(bean.getSsid());
            level.setText(String.valueOf(bean.getLevel()));
        }
        return convertView;
    }
}
