package com.caldalor.zbj.tool;

import android.widget.Toast;

import com.caldalor.zbj.App;

/** A short Toast in the application's context. */
public class BToast {

    public static void show(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
