package com.aldatra.android.oko_m4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.board.parse.ByteUtil;
import app.board.parse.core.LanguageMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.MenuHostHelper;

public class MainActivity extends AppCompatActivity {

    public String versionName;

    public static void setLanguage(MainActivity mainActivity, String languageTag) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTag));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Read once and shown after the app name in the title.
        this.versionName = ByteUtil.getVersionName();
        LanguageMenu languageMenu = new LanguageMenu(this);
        // register the menu with the activity's host helper and refresh it
        MenuHostHelper host = this.menuHostHelper;
        host.menuProviders.add(languageMenu);
        host.onInvalidateMenuCallback.run();

        // set title
        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar() can return null, and the title is then left unchanged.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name) + " " + this.versionName);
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
