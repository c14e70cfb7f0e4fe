package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The rating prompt MainActivity opens on exit. Rating opens this app's store page and stops the
 * prompt (play_rating_flag); closing it leaves the flag, so the prompt comes again.
 */
public class PlayRatingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_rating);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("JK.Fantasy_PlayRating.ini", Context.MODE_PRIVATE).edit()
                        .putInt("play_rating_flag", 1).commit();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.tmgr.timerecordmgr")));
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
