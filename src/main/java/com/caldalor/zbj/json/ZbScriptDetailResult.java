package com.caldalor.zbj.json;

/** Reply of a backend add or update: {resultCode, resultMsg}. */
public class ZbScriptDetailResult {
    private String resultCode;
    private String resultMsg;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
