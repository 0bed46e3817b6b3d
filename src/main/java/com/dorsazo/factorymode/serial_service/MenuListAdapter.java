/*
 * An adapter over MenuItems for the factory menu list. The list is held by reference and replaced
 * by setData. Each row inflates item_menu once and is then reused. getView picks the value text by
 * the item type.
 */
package com.dorsazo.factorymode.serial_service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.factorymode.R;

import java.util.List;

/**
 * Rows of the factory menu: the name and, by type, the value. A switch or hotkey (type 0) shows
 * its status as ON or OFF, every other type shows its value. A null item gives an empty row.
 */
public class MenuListAdapter extends BaseAdapter {
    private List<MenuItem> mList;
    private LayoutInflater mInflater;

    public MenuListAdapter(Context context, List<MenuItem> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<MenuItem> list) {
        // Only swaps the reference. The caller must call notifyDataSetChanged for the new items to
        // be drawn.
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row comes back with the previous item's text. Every branch below sets
            // both fields, so none of it remains.
            convertView = mInflater.inflate(R.layout.item_menu, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.menu_name);
        TextView value = (TextView) convertView.findViewById(R.id.menu_value);
        MenuItem item = mList.get(position);
        if (item == null) {
            name.setText("");
            value.setText("");
        } else {
            name.setText(item.getMenuName());
            // For example, type 0 with status true shows ON, while any other type shows
            // getMenuVal() as it is.
            if (item.getMenuType() == 0) {
                value.setText(item.getMenuStatus() ? "ON" : "OFF");
            } else {
                value.setText(item.getMenuVal());
            }
        }
        return convertView;
    }
}
