/*
 * Backs the overlay's app list: each AppInfo becomes a row with icon and name, and tapping a row
 * starts that app's launch intent and collapses the overlay panel. The list is raw-typed and every
 * element is cast to AppInfo, so it may hold only AppInfo objects.
 */
package com.welrovan.windowsxp.tentheme.classic.taskmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyOverlayListViewAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater lInflater;
    private ArrayList list;

    MyOverlayListViewAdapter(Context context, ArrayList list){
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
        if (view == null) {
            view = lInflater.inflate(R.layout.row_item,parent, false);
        }

        ImageView im = (ImageView) view.findViewById(R.id.image1);
        TextView tv = (TextView) view.findViewById(R.id.textView1);
        AppInfo a = (AppInfo) list.get(position);

        tv.setText(a.getName());
        im.setImageDrawable(a.getIcon());

        // A new listener per call binds the row to its current position, since recycled views
        // arrive still carrying the listener for an older one.
        MyOnClickListener mcl = new MyOnClickListener();
        mcl.setCurrentPosition(position);
        view.setOnClickListener(mcl);

        return view;
    }

    private class MyOnClickListener implements View.OnClickListener{
        private int currentPosition;

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        @Override
        public void onClick(View v) {
            // The context given to the constructor must be a TopService, because after the launch
            // it is cast to call closeList.
            AppInfo appInfo = (AppInfo) list.get(currentPosition);
            context.startActivity(appInfo.getLaunchIntent(context));
            ((TopService) context).closeList();
        }
    }
}
