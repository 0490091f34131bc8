package com.caldalor.zbj.json;

/** Reply of the merchant platform's account calls: {code, message}. */
public class PasResult {
    private String code;
    public String message;

    public String getCode() {
        return code;
    }
}
