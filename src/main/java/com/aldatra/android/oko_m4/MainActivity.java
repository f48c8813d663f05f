package com.aldatra.android.oko_m4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.board.parse.ByteUtil;
import app.board.parse.core.ParseService;

import b.b.k.f;
import b.b.k.l;
import b.b.k.n;
import b.h.l.k;

public class MainActivity extends l {

    public String versionName;

    public static void showToast(MainActivity mainActivity, String text) {
        n.r(b.h.h.d_2.b(text));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getApplicationContext();
        // Read once and shown after the app name in the title.
        this.versionName = ByteUtil.getVersionName();
        ParseService parseService = new ParseService(this);
        // register the service with the activity's host helper and refresh it
        k host = this.f_3;
        host.b.add(parseService);
        host.a.run();

        // set title
        f actionBar = this.w();
        // w() can return null, and the title is then left unchanged.
        if (actionBar != null) {
            actionBar.j(getString(R.string.app_name) + " " + this.versionName);
        }
    }

    /**
     * Both handlers are public and take a View, the signature a layout's android:onClick needs.
     */
    public void configureInitiator(View view) {
        Intent intent = new Intent(this, SetBoardConfigActivity.class);
        startActivity(intent);
    }

    public void presetsActivity(View view) {
        Intent intent = new Intent(this, PresetsActivity.class);
        startActivity(intent);
    }
}
