/*
 * One script of a live room: its ids, name, type and modification time. It has getters only, so
 * its fields are set by deserialization; being Serializable, it can be put into an Intent extra.
 */
package com.caldalor.zbj.dataentity;

import java.io.Serializable;

/**
 * 直播间话术
 */
public class ZbScriptBean implements Serializable {
    private int id;
    private String businessId;
    private String zbjId;
    private String scriptName;
    private String scriptType;
    private String gmtModified;

    public int getId() {
        return id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getZbjId() {
        return zbjId;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptType() {
        return scriptType;
    }

    public String getGmtModified() {
        return gmtModified;
    }
}
