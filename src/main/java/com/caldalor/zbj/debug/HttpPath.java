/*
 * Picks backend base URLs from the static debug selector: 0 means test, 1 means pre-release and
 * any other value means production. Each method reads debug again on every call, so changing it at
 * runtime changes later results. All methods except QRCodeHttp also write the chosen URL into a
 * public static field. uploadPath and mcPath both write httpPath6, so that field holds whichever
 * of them ran last.
 */
package com.caldalor.zbj.debug;

public class HttpPath {

    public static String httpPath, httpPath3,httpPath4,httpPath5, httpPath6;
    public static Boolean isDebug = false;
    // 0:测试服 1:预发服 2:正式服
    public static int debug = 1;
    //运营平台
    public static String httpPath() {
        // Only 0 is singled out here, so debug 1 and 2 both get the second host.
        if (debug == 0) {
            httpPath = "http://posptest.vendor.example";
        } else {
            httpPath = "http://t.vendor.example";
        }
        return httpPath;
    }

    public static String httpPath5() {
        if (debug == 0) {
            httpPath5 = "https://test-b.vendor.example";
        } else if (debug == 1) {
            httpPath5 = "https://pre-b.vendor.example";
        } else {
            httpPath5 = "https://b.vendor.example";
        }
        return httpPath5;
    }

    public static String httpPath3() {
        // Debug 0 and 1 return the same host for this method.
        if (debug == 0) {
            httpPath3 = "https://preapp.vendor.example";
        } else if (debug == 1) {
            httpPath3 = "https://preapp.vendor.example";
        } else {
            httpPath3 = "https://app.vendor.example";
        }
        return httpPath3;
    }

    //支付宝二维码完整url
    public static final String QRCodeHttp(){
        if(debug == 0){
            return "https://testalipay.vendor.example/index.php?g=Wap&m=Wxcard&a=recharges&token=";
        } else if (debug == 1) {
            return "https://prealipay.vendor.example/index.php?g=Wap&m=Wxcard&a=recharges&token=";
        } else {
            return "https://alipay.vendor.example/index.php?g=Wap&m=Wxcard&a=recharges&token=";
        }
    }

   //文件上传专用，调取https
    public static String uploadPath() {
        if (debug == 0) {
            httpPath6 = "https://tapp.vendor.example";
        } else if (debug == 1) {
            httpPath6 = "https://preapp.vendor.example";
        } else {
            httpPath6 = "https://app.vendor.example";
        }
        return httpPath6;
    }

    public static String mcPath() {
        if (debug == 0) {
            httpPath6 = "http://testmc.vendor.example";
        } else if (debug == 1) {
            httpPath6 = "https://premc.vendor.example";
        } else {
            httpPath6 = "https://mc.vendor.example";
        }
        return httpPath6;
    }
}
