package com.caldalor.zbj.json;

/** Reply of a backend add or update: {resultCode}. */
public class ZbjRoomResult {
    private String resultCode;

    public String getResultCode() {
        return resultCode;
    }
}
