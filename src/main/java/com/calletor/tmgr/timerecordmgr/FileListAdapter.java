/*
 * Shows a list of DriveFile entries. Each row gives the file name and, when a creation time is
 * known, its date and time. A null list counts as empty. The row at selectedPosition, which is set
 * from outside, gets a lighter gray background than the others.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class FileListAdapter extends BaseAdapter {

    Context context;

    ArrayList<DriveFile> files;

    public FileListAdapter (Context context, ArrayList<DriveFile> files) {
        super();
        this.context = context;
        this.files = files;
    }

    /**
     * -1 matches no row, so nothing is highlighted until a caller sets a position.
     */
    int selectedPosition = -1;

    @Override
    public int getCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (files != null) {
            return files.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so item IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            // Rows are reused when convertView is supplied. The background, the name and the date
            // block's visibility are set on every call, so a reused row shows no leftover values.
            v = View.inflate(context, R.layout.goo_drv_lv_item, null);
        }

        DriveFile df = files.get(position);

        LinearLayout llRoot = (LinearLayout) v.findViewById(R.id.ll_root);
        if (selectedPosition == position) {
            llRoot.setBackgroundColor(Color.argb(255, 136, 136, 136));
        } else {
            llRoot.setBackgroundColor(Color.argb(255, 85, 85, 85));
        }

        TextView tvFn = (TextView) v.findViewById(R.id.tv_filename);
        tvFn.setText(df.getName());

        LinearLayout llCrDt = (LinearLayout) v.findViewById(R.id.ll_create_date_time);
        // Zero means no creation time. In that case the date block is made INVISIBLE rather than
        // GONE, so the row keeps its height. A known time shows as yyyy/MM/dd plus kk:mm, where kk
        // runs from 01 to 24.
        if (df.getCreatedTime() != 0) {
            Date date = new Date(df.getCreatedTime());
            CharSequence cD = DateFormat.format("yyyy/MM/dd", date.getTime());
            CharSequence cT = DateFormat.format("kk:mm", date.getTime());

            TextView tvD = (TextView) v.findViewById(R.id.tv_create_date);
            TextView tvT = (TextView) v.findViewById(R.id.tv_create_time);
            tvD.setText(cD.toString());
            tvT.setText(cT.toString());
            llCrDt.setVisibility(View.VISIBLE);
        } else {
            llCrDt.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
