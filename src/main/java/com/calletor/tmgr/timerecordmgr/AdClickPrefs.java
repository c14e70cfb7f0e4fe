/*
 * Keeps two ad click counters in public fields and persists them to a private SharedPreferences
 * file under fixed keys; setContext must run before loadClickCounts or saveClickCounts, since both
 * use the context.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 广告click数据存储
 */
public class AdClickPrefs {
    Context context;

    public int clickCount = 0; // 点击的次数
    public int totalClickCount = 0; // 共点击的次数

    public void setContext(MainActivity ma){
        context = ma;
    }
    /**保存基本参数的值*/
    public void saveClickCounts(){
        SharedPreferences.Editor edt0 = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini",Context.MODE_PRIVATE).edit();
        edt0.putInt("ad_rsm_btn_click_cnt",clickCount);
        edt0.putInt("ad_rsm_btn_click_tot_cnt",totalClickCount);
        // commit writes synchronously, so the counters are stored by the time this method returns.
        edt0.commit();
    }

    /**读取保存的基本参数*/
    public void loadClickCounts(){
        SharedPreferences sp0 = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        clickCount = sp0.getInt("ad_rsm_btn_click_cnt",0); // 默认为0
        totalClickCount = sp0.getInt("ad_rsm_btn_click_tot_cnt",0); // 默认为0
    }
}
