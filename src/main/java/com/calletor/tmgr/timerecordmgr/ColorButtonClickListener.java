/*
 * On a click, shows a cancelable dialog with no title that holds a grid of colour styles for the
 * host activity. Picking a cell stores its position as the host record's colour index, repaints
 * the host views, writes only that column through the host's data helper, and closes the dialog.
 * When the dialog shows, the grid is focused and the current index is preselected.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * 捕捉ButtonColor点击事件，并弹出ColorStyle列表的对话框
 */
class ColorButtonClickListener implements View.OnClickListener {

    final SingleMgrActivity host;

    ColorButtonClickListener(SingleMgrActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        final Dialog dialog = new Dialog(host, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_color_16styles);
        dialog.setCancelable(true);

        final GridView gridView = (GridView) dialog.findViewById(R.id.gv_color_style);
        gridView.setAdapter(new ColorSeedAdapter(host));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The helper is opened before the write and handed back to closeDataHelperIfUnkept
                // afterwards, so these two calls must stay paired around updateRecord.
                host.openDataHelper();

                host.timeRecord.setColorInfo(position);
                host.applyRowBackground(position, host.llRoot, host.llTitlebar, host.etTitle);

                String[] columns_array = new String[]{"colorInfo"};
                host.dataHelper.updateRecord(columns_array, host.timeRecord);

                host.closeDataHelperIfUnkept();

                dialog.dismiss();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Handler handler = new Handler();
                // Runs 200 ms after the dialog appears, then moves focus into the grid and selects
                // the saved colour index; for example, index 3 selects the fourth cell.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gridView.requestFocusFromTouch();//切换为焦点状态
                        gridView.requestFocus();//切换为初始焦点位置
                        gridView.setSelection(host.timeRecord.getColorInfo());//设置默认选择行
                    }
                }, 200);
            }
        });
        dialog.show();
    }
}
