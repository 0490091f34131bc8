/*
 * Callback that hands one batch of message strings to a listener as a single array.
 */
package com.caldalor.zbj.activity;

public interface SPHMsgCallback{
    void onMsg(String msg[]);
}
