/*
 * Shows each AppsObjectEnabled as a row with icon, name and checkbox, and writes checkbox changes
 * back into its own list and into MainActivity.AppList at the same index. Each change also clears
 * MainActivity.isListSaved, which TopService checks on its next start press to decide whether to
 * rebuild its overlay list. Because both lists are written at one index, the list given here must
 * have the same order and length as MainActivity.AppList.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyListViewAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater lInflater;
    private ArrayList<AppsObjectEnabled> list;

    MyListViewAdapter(Context context, ArrayList<AppsObjectEnabled> list){
        this.list = list;
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, so every view in it must be rewritten below for the new
        // position.
        if (view == null) {
            view = lInflater.inflate(R.layout.raw_item_selectable,parent, false);
        }

        ImageView im = (ImageView) view.findViewById(R.id.app_icon);
        TextView tv = (TextView) view.findViewById(R.id.app_name);
        CheckBox chb = (CheckBox) view.findViewById(R.id.app_enabled);
        AppInfo appInfo = list.get(position).appInfo;

        tv.setText(appInfo.getName());
        im.setImageDrawable(appInfo.getIcon());
        // The old listener, bound to another position, is detached so this change does not trigger it.
        chb.setOnCheckedChangeListener(null);
        chb.setChecked(list.get(position).Enabled);
        // A fresh listener captures this position; keeping the listener of a recycled row would
        // write to that row's previous item.
        chb.setOnCheckedChangeListener(new MyCheckedChangeListener(position));

        return view;
    }

    private class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private int currentPosition;

        public MyCheckedChangeListener(int currentPosition){
            this.currentPosition=currentPosition;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                list.get(currentPosition).Enabled=true;
                MainActivity.AppList.get(currentPosition).Enabled=true;
            }
            else {
                list.get(currentPosition).Enabled=false;
                MainActivity.AppList.get(currentPosition).Enabled=false;
            }
            // Any toggle, even one back to the earlier value, marks the list unsaved.
            MainActivity.isListSaved = false;
        }
    }

}
