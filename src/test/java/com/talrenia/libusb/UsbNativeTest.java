package com.talrenia.libusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** UsbNative against the loopback device stand-in (stubs/usb), loaded as the host app loads it. */
public class UsbNativeTest {

    @BeforeClass
    public static void load() {
        System.load(new File("target/libusbnative.so").getAbsolutePath());
    }

    @Test
    public void loopbackDeviceOpensEchoesAndCloses() {
        UsbNative usb = new UsbNative();
        assertEquals(1, usb.devFind(4, 0));
        assertEquals(1, usb.devIsOnline(0));
        assertEquals(-1, usb.devWrite(0, new byte[]{1}, 1)); // not open yet
        usb.setDevNumber(0); // the device the host chose, read back for each call
        assertEquals(0, usb.devOpen(usb.getDev_no()));
        assertEquals(1, usb.devIsOpen(0));

        byte[] sent = "hello usb".getBytes();
        assertEquals(sent.length, usb.devWrite(0, sent, sent.length));
        byte[] back = new byte[64];
        int n = usb.devRead(0, back, back.length);
        assertArrayEquals(sent, Arrays.copyOf(back, n));
        assertEquals(0, usb.devRead(0, back, back.length)); // read once

        assertEquals(0, usb.devClose(0));
        assertEquals(0, usb.devIsOpen(0));
        assertEquals(-1, usb.devOpen(1)); // the only device is 0
    }
}
