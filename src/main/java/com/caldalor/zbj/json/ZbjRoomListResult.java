/*
 * Parsed reply listing the merchant's rooms as ZbjInfoBean items; resultData and list stay null
 * when absent, so a caller checks resultCode and both of them before reading rooms.
 */
package com.caldalor.zbj.json;

import com.caldalor.zbj.dataentity.ZbjInfoBean;

import java.util.List;

/** The merchant's rooms: {resultCode, resultMsg, resultData:{list}}. */
public class ZbjRoomListResult {
    private String resultCode;
    private DataBean resultData;

    public String getResultCode() {
        return resultCode;
    }

    public DataBean getResultData() {
        return resultData;
    }

    public static class DataBean {
        private List<ZbjInfoBean> list;


        public List<ZbjInfoBean> getList() {
            return list;
        }

    }
}
