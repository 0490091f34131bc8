package com.caldalor.zbj.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity, so each screen can use the support AlertDialog.
 */
public class BaseActivity extends AppCompatActivity {
}
