package com.caldalor.zbj.json;

/** The backend's plain reply: {resultCode, resultMsg, resultData} with resultData as text. */
public class BaseResult {
    private String resultCode;
    private String resultMsg;
    private String resultData;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getResultData() {
        return resultData;
    }
}
