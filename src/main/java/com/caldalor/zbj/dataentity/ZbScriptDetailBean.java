/*
 * One detail entry of a script, read from the backend and edited locally. Setters cover the fields
 * a caller fills when building or changing an entry, while id, dataValue, detailName, cardId and
 * dataSort are only read. Being Serializable, it can be passed between screens in an Intent.
 */
package com.caldalor.zbj.dataentity;

import java.io.Serializable;

/**
 * 话术明细: 关键词、回复内容(文字或语音地址)及关联商品
 */
public class ZbScriptDetailBean implements Serializable {
    private int id;
    private String businessId;
    private String scriptId;
    private String dataType;
    private String dataKey;
    private String dataValue;
    private String detailName;
    private String cardId;
    private String status;
    private String dataSort;

    public int getId() {
        return id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getDataValue() {
        return dataValue;
    }

    public String getDetailName() {
        return detailName;
    }

    public String getCardId() {
        return cardId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDataSort() {
        return dataSort;
    }

    /** Copies every field of other into this bean. */
    public void setData(ZbScriptDetailBean other) {
        this.id = other.id;
        this.businessId = other.businessId;
        this.scriptId = other.scriptId;
        this.dataType = other.dataType;
        this.dataKey = other.dataKey;
        this.dataValue = other.dataValue;
        this.detailName = other.detailName;
        this.cardId = other.cardId;
        this.status = other.status;
        this.dataSort = other.dataSort;
    }
}
