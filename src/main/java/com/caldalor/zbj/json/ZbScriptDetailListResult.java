/*
 * Parsed reply listing a script's detail entries. resultData and its list stay null, and count
 * stays 0, when the reply leaves them out, so callers check them before iterating.
 */
package com.caldalor.zbj.json;

import com.caldalor.zbj.dataentity.ZbScriptDetailBean;

import java.util.List;

/** A script's details: {resultCode, resultMsg, resultData:{list, count}}. */
public class ZbScriptDetailListResult {
    private String resultCode;
    private DataBean resultData;

    public String getResultCode() {
        return resultCode;
    }

    public DataBean getResultData() {
        return resultData;
    }

    public static class DataBean {
        private List<ZbScriptDetailBean> list;
        /**
         * Taken from the reply as sent, not computed from the size of list.
         */
        private int count;

        public List<ZbScriptDetailBean> getList() {
            return list;
        }

        public int getCount() {
            return count;
        }
    }
}
