package com.calletor.tmgr.timerecordmgr;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's page of the developer's apps.
 */
class AppCategoryManager {
    /** The developer's name in the store; a placeholder, as the store links in MainActivity are. */
    static final String PUBLISHER = "com.example.tmgr";

    private MainActivity activity;

    void setContext(MainActivity activity) {
        this.activity = activity;
    }

    void showAppCategory() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + PUBLISHER));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
