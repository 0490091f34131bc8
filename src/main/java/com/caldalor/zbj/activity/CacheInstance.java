/*
 * An eagerly created singleton that holds session fields in memory and reads or writes string
 * values in one private SharedPreferences file. The file is always opened through the application
 * Context, so any Context may be passed. Writes use commit, which saves on the calling thread
 * before returning. Of the session fields, only the jwtToken is also saved to the file.
 */
package com.caldalor.zbj.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldalor.zbj.App;

import java.util.Map;

/**
 * The session and the app's stored values. Stored values live in SharedPreferences; a missing key
 * reads as "".
 */
public class CacheInstance {
    private static final String PREFS = "CacheInstance";
    private static final CacheInstance instance = new CacheInstance();

    /**
     * These session fields live only in memory and are lost when the process ends; only
     * setJwtToken also persists its value.
     */
    private String jwtToken;
    private String merchantNum;
    private String merchantName;
    private String businessId;
    private String username;
    private String password;

    private CacheInstance() {
    }

    public static CacheInstance getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application Context keeps the preferences from being tied to a short-lived
        // Activity.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getStoredData(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void setStoredData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public void setStoredData(Context context, Map<String, String> data) {
        // All entries go through one editor and one commit, so the map is saved in a single write.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public String getJwtToken() {
        return jwtToken;
    }

    /**
     * Also stored under "jwtToken", the key OkHttpHelper sends; null removes it.
     */
    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
        // No Context is passed in, so this relies on App.onCreate having already set
        // App.getInstance().
        setStoredData(App.getInstance(), "jwtToken", jwtToken);
    }

    public void setMerchantNum(String merchantNum) {
        this.merchantNum = merchantNum;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
