package com.caldalor.zbj.okhttp;

/** An error reply's body: its message. */
class RegErrorMsg {
    private String message;

    public String getMessage() {
        return message;
    }
}
