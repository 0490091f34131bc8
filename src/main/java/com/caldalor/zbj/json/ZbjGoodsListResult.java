/*
 * Parsed reply listing a room's goods as ZbjGoodsBean items; getResultData and getList return null
 * when the reply omits them, so both need checking before the list is used.
 */
package com.caldalor.zbj.json;

import com.caldalor.zbj.dataentity.ZbjGoodsBean;

import java.util.List;

/** A room's goods: {resultCode, resultMsg, resultData:{list}}. */
public class ZbjGoodsListResult {
    private String resultCode;
    private ListDataBean resultData;

    public String getResultCode() {
        return resultCode;
    }

    public ListDataBean getResultData() {
        return resultData;
    }

    public static class ListDataBean {
        private List<ZbjGoodsBean> list;


        public List<ZbjGoodsBean> getList() {
            return list;
        }

    }
}
