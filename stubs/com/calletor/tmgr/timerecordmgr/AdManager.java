// Stand-in for the ad service (not rebuilt here): a plain placeholder banner in layout_ad while the
// licence is not valid, nothing while it is; no interstitial ads.
package com.calletor.tmgr.timerecordmgr;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service (not rebuilt here): it shows a plain placeholder banner in layout_ad
 * while the licence is not valid, and nothing while it is. It has no interstitial ads.
 */
class AdManager {
    private MainActivity activity;

    /** Runs before the content view exists, so the banner container is looked up when needed. */
    void init(MainActivity activity) {
        this.activity = activity;
    }

    private LinearLayout container() {
        return activity == null ? null : (LinearLayout) activity.findViewById(R.id.layout_ad);
    }

    void hideBanner() {
        LinearLayout layout = container();
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    void reloadBanner() {
        LinearLayout layout = container();
        if (layout == null) {
            return;
        }
        if (activity.purchaseManager.licenseValid) {
            hideBanner();
            return;
        }
        layout.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(224, 224, 224));
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
    }

    /** The ad service would show an interstitial here when one is due; the stand-in has none. */
    void showInterstitialIfDue() {
    }
}
