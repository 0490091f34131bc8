package com.caldalor.zbj.json;

/**
 * Sign-in reply: {code, message, data:{jwtToken, acquiringOrderApp}}; acquiringOrderApp is the
 * merchant as Login096Result reads it.
 */
public class LoginPhp096Result {
    private String code;
    private String message;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String jwtToken;
        private Login096Result acquiringOrderApp;

        public String getJwtToken() {
            return jwtToken;
        }

        public Login096Result getAcquiringOrderApp() {
            return acquiringOrderApp;
        }
    }
}
