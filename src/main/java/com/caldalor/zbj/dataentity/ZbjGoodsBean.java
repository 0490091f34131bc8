/*
 * Holds one goods record tied to a live room as a serializable plain bean, where each private
 * field has a getter and setter and no other logic. The setters for source, both amounts, discount
 * and web URL trim surrounding whitespace and pass null through unchanged. Every other setter
 * stores its argument as given. Amounts and discount are kept as text, so any arithmetic on them
 * needs parsing by the caller.
 */
package com.caldalor.zbj.dataentity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * removing a field stops older serialized instances from being read.
 */
public class ZbjGoodsBean implements Serializable {
    /**
     * Primitive int, so an unset id reads as 0 rather than null.
     */
    private int id;

    private String businessId;

    //直播间Id
    private Integer zbjId;

    //商品id
    private String cardId;

    //聚合卡id
    private String aggCardId;

    //组件id
    private String componentId;

    //房间类型
    private Integer liveCardType;

    //商品来源
    private Integer sources;

    //平台
    private String source;

    //原始价格
    private String originAmount;

    //优惠价格
    private String actualAmount;

    //折扣
    private String discount;

    /**
     * Creation and modification times are plain strings, and no format is enforced here.
     */
    private String gmtCreated;

    private String gmtModified;

    //商品地址
    private String webUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }


    public Integer getZbjId() {
        return zbjId;
    }

    public void setZbjId(Integer zbjId) {
        this.zbjId = zbjId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getAggCardId() {
        return aggCardId;
    }

    public void setAggCardId(String aggCardId) {
        this.aggCardId = aggCardId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public Integer getLiveCardType() {
        return liveCardType;
    }

    public void setLiveCardType(Integer liveCardType) {
        this.liveCardType = liveCardType;
    }

    /**
     * sources is an Integer and source is a String; the two getters differ by one letter.
     */
    public Integer getSources() {
        return sources;
    }

    public void setSources(Integer sources) {
        this.sources = sources;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        // Trimming turns an all-blank value into the empty string, not null, so "   " is stored as
        // "".
        this.source = source == null ? null : source.trim();
    }

    public String getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(String originAmount) {
        // For example " 19.90 " is stored as "19.90"; the text is never checked to be numeric.
        this.originAmount = originAmount == null ? null : originAmount.trim();
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount == null ? null : actualAmount.trim();
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount == null ? null : discount.trim();
    }

    public String getGmtCreated() {
        return gmtCreated;
    }

    public void setGmtCreated(String gmtCreated) {
        this.gmtCreated = gmtCreated;
    }

    public String getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(String gmtModified) {
        this.gmtModified = gmtModified;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        // Only the ends are trimmed, so inner spaces in the address are kept.
        this.webUrl = webUrl == null ? null : webUrl.trim();
    }
}
