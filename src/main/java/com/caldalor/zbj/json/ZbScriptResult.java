package com.caldalor.zbj.json;

/** Reply of a backend add or update: {resultCode}. */
public class ZbScriptResult {
    private String resultCode;

    public String getResultCode() {
        return resultCode;
    }
}
