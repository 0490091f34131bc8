/*
 * Holds one live room's record as a serializable plain bean, where each field has a getter and
 * setter that store or return it unchanged, with no trimming or validation. Apart from the
 * primitive id and the Integer viewer count, every field is a String, including the live switch
 * and enabled status. Those flags are therefore compared as text by callers. The owning business
 * id and name are stored beside the room's ids and account details.
 */
package com.caldalor.zbj.dataentity;

import java.io.Serializable;

/**
 * 直播间信息
 */

public class ZbjInfoBean implements Serializable {
    /**
     * Primitive int, so a bean whose id was never set reports 0.
     */
    private int id;

    private String businessId;

    /**
     * Kept next to businessId, but nothing here keeps the two consistent.
     */
    private String businessName;

    //直播间id
    private String zbjId;

    //房间号
    private String roomId;

    //直播间名称
    private String zbjName;

    //直播间类型
    private String zbjType;

    //抖音号
    private String zbjUserid;

    //抖音昵称
    private String zbjUsername;

    //头像
    private String zbjSculpture;

    private String zbjAnchorId;

    //直播开关
    private String zbjSwitch;

    //当前在线用户数
    private Integer roomPeopleNumber;

    //是否启用
    private String status;

    /**
     * Both timestamps are free-form strings with no parsing or format check.
     */
    private String gmtCreated;

    private String gmtModified;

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

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getZbjId() {
        return zbjId;
    }

    /**
     * Here the room id is a String, while ZbjGoodsBean stores zbjId as an Integer, so matching
     * goods to a room needs a conversion.
     */
    public void setZbjId(String zbjId) {
        this.zbjId = zbjId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getZbjName() {
        return zbjName;
    }

    public void setZbjName(String zbjName) {
        this.zbjName = zbjName;
    }

    public String getZbjType() {
        return zbjType;
    }

    public void setZbjType(String zbjType) {
        this.zbjType = zbjType;
    }

    public String getZbjUserid() {
        return zbjUserid;
    }

    public void setZbjUserid(String zbjUserid) {
        this.zbjUserid = zbjUserid;
    }

    public String getZbjUsername() {
        return zbjUsername;
    }

    public void setZbjUsername(String zbjUsername) {
        this.zbjUsername = zbjUsername;
    }

    public String getZbjSculpture() {
        return zbjSculpture;
    }

    public void setZbjSculpture(String zbjSculpture) {
        this.zbjSculpture = zbjSculpture;
    }

    public String getZbjAnchorId() {
        return zbjAnchorId;
    }

    public void setZbjAnchorId(String zbjAnchorId) {
        this.zbjAnchorId = zbjAnchorId;
    }

    public String getZbjSwitch() {
        return zbjSwitch;
    }

    public void setZbjSwitch(String zbjSwitch) {
        this.zbjSwitch = zbjSwitch;
    }

    public Integer getRoomPeopleNumber() {
        return roomPeopleNumber;
    }

    /**
     * Boxed, so an unknown count can stay null; unboxing a null value into an int throws
     * NullPointerException.
     */
    public void setRoomPeopleNumber(Integer roomPeopleNumber) {
        this.roomPeopleNumber = roomPeopleNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
}
