package com.caldalor.zbj.okhttp;

import org.apache.commons.lang3.StringUtils;

class EStringUtils {
    static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }
}
