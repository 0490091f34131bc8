/*
 * Callback that receives a QR code value as a string.
 */
package com.caldalor.zbj.service;

public interface QrCodeCallback {
    void onQrCodeReceived(String qrCode);
}
