/*
 * A BaseAdapter over a FileEntity list held by reference, so changes to that list show after
 * notifyDataSetChanged. getView reuses recycled item_usb rows and refills both fields on every
 * call.
 */
package com.dorsazo.factorymode.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.factorymode.R;
import com.dorsazo.factorymode.utils.FileUtils;

import java.util.List;

/** Rows of the USB check list: the name (directories end in "/") and the path. */
public class UsbListAdapter extends BaseAdapter {
    private List<FileEntity> mList;
    private LayoutInflater mInflater;

    public UsbListAdapter(Context context, List<FileEntity> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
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
        // The position doubles as the id, so ids follow the order of the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled one is offered.
            convertView = mInflater.inflate(R.layout.item_usb, parent, false);
        }
        FileEntity file = mList.get(position);
        TextView name = convertView.findViewById(R.id.usb_name);
        TextView path = convertView.findViewById(R.id.usb_path);
        // For example, a directory named DCIM shows as DCIM/, while a video keeps its name
        // unchanged.
        name.setText(file.getType() == FileUtils.TYPE_DIR ? file.getName() + "/" : file.getName());
        path.setText(file.getPath());
        return convertView;
    }
}
