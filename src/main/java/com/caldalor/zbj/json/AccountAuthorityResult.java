/*
 * Parsed activation-check reply; callers read resultCode and resultMsg, then the Authority inside
 * resultData. An unfilled activation stays false, and an unfilled balance or resultData stays
 * null.
 */
package com.caldalor.zbj.json;

import java.math.BigDecimal;

/** Activation check reply: {resultCode, resultMsg, resultData:{activation, balance}}. */
public class AccountAuthorityResult {
    private String resultCode;
    private String resultMsg;
    private Authority resultData;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public Authority getResultData() {
        return resultData;
    }

    /**
     * The balance is a BigDecimal, so amounts keep their exact decimal digits.
     */
    public static class Authority {
        private boolean activation;
        private BigDecimal balance;

        public boolean isActivation() {
            return activation;
        }

        public BigDecimal getBalance() {
            return balance;
        }
    }
}
