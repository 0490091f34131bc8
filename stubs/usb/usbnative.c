/*
 * Stand-in for the USB device library behind com.talrenia.libusb.UsbNative (the real library and its
 * device can't be had here). It offers one loopback device: devFind reports it, devOpen/devClose/
 * devIsOpen/devIsOnline follow its state, and devRead gives back what devWrite sent, in order.
 * Built by tools/build.sh into target/libusbnative.so; load it with System.load.
 */
#include <jni.h>
#include <string.h>

#define DEVICES 1
#define BUFFER 4096

static int opened[DEVICES];
static int options[DEVICES];
static unsigned char data[DEVICES][BUFFER];
static int filled[DEVICES];

static int valid(jint devNo) { return devNo >= 0 && devNo < DEVICES; }

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devFind(JNIEnv *env, jobject self, jint maxDev, jint usbType) {
    return maxDev < DEVICES ? maxDev : DEVICES;
}

JNIEXPORT void JNICALL Java_com_talrenia_libusb_UsbNative_devSetOption(JNIEnv *env, jobject self, jint devNo, jint option, jint flag) {
    if (valid(devNo)) {
        options[devNo] = flag ? (options[devNo] | option) : (options[devNo] & ~option);
    }
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devOpen(JNIEnv *env, jobject self, jint devNo) {
    if (!valid(devNo)) return -1;
    opened[devNo] = 1;
    filled[devNo] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devClose(JNIEnv *env, jobject self, jint devNo) {
    if (!valid(devNo) || !opened[devNo]) return -1;
    opened[devNo] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devIsOnline(JNIEnv *env, jobject self, jint devNo) {
    return valid(devNo) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devIsOpen(JNIEnv *env, jobject self, jint devNo) {
    return valid(devNo) && opened[devNo] ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devWrite(JNIEnv *env, jobject self, jint devNo, jbyteArray bytes, jint writeLen) {
    if (!valid(devNo) || !opened[devNo] || writeLen < 0) return -1;
    jsize length = (*env)->GetArrayLength(env, bytes);
    int n = writeLen < length ? writeLen : length;
    if (n > BUFFER - filled[devNo]) n = BUFFER - filled[devNo];
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) data[devNo] + filled[devNo]);
    filled[devNo] += n;
    return n;
}

JNIEXPORT jint JNICALL Java_com_talrenia_libusb_UsbNative_devRead(JNIEnv *env, jobject self, jint devNo, jbyteArray bytes, jint readLen) {
    if (!valid(devNo) || !opened[devNo] || readLen < 0) return -1;
    jsize length = (*env)->GetArrayLength(env, bytes);
    int n = readLen < length ? readLen : length;
    if (n > filled[devNo]) n = filled[devNo];
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *) data[devNo]);
    memmove(data[devNo], data[devNo] + n, filled[devNo] - n);
    filled[devNo] -= n;
    return n;
}
