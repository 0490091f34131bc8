package com.caldalor.zbj.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

    /** The app's version name, "" when it can't be read. */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
