/*
 * Java side of a native USB device library, with a field that holds a device number (-1 while
 * unset). Each native call takes the device number explicitly, so callers pass it in themselves.
 */
package com.talrenia.libusb;

public class UsbNative {
    private int dev_no=-1;

    public int getDev_no() {
        // The number setDevNumber stored, -1 while unset.
        return dev_no;
    }

    /**
     * Accepts any int without checks and overwrites the earlier value.
     */
    public void setDevNumber(int no)
    {

        this.dev_no=no;
    }



    public native int devFind(int maxDev,int usbType);
    public native void devSetOption(int devNo,int option,int flag);
    public native int devOpen(int devNo);
    public native int devClose(int devNo);
    public native int devIsOnline(int devNo);



    public native int devRead(int devNo, byte[] data, int readLen);

    public native int devWrite(int devNo, byte[] data, int writeLen);
    public native int devIsOpen(int devNo);
}
