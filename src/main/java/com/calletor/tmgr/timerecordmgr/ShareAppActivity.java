package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The share prompt MainActivity opens on exit. Sharing sends a text with this app's store link and
 * stops the prompt (share_app_flag); closing it leaves the flag, so the prompt comes again.
 */
public class ShareAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("JK.Fantasy_PlayRating.ini", Context.MODE_PRIVATE).edit()
                        .putInt("share_app_flag", 1).commit();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_Text)
                        + "https://play.google.com/store/apps/details?id=com.example.tmgr.timerecordmgr");
                startActivity(Intent.createChooser(share, getString(R.string.Share_Share)));
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
