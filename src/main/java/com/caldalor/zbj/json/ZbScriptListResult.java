/*
 * Parsed reply listing a room's scripts as ZbScriptBean items; getResultData and getList return
 * null when the reply lacks those parts, so callers check both before use.
 */
package com.caldalor.zbj.json;

import com.caldalor.zbj.dataentity.ZbScriptBean;

import java.util.List;

/** A room's scripts: {resultCode, resultMsg, resultData:{list}}. */
public class ZbScriptListResult {
    private String resultCode;
    private DataBean resultData;

    public String getResultCode() {
        return resultCode;
    }

    public DataBean getResultData() {
        return resultData;
    }

    public static class DataBean {
        private List<ZbScriptBean> list;


        public List<ZbScriptBean> getList() {
            return list;
        }

    }
}
