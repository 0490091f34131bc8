/*
 * Holds the fields of a reply that carries a result code and message, a set of merchant, cashier
 * and settings values stored as strings and ints, a nested OpenState of five int flags and a
 * nested Cashier that repeats the same merchant and cashier values. Every member is a plain field
 * with a getter and a setter, so the object has no behaviour of its own and does not check what is
 * stored. Whoever builds it fills it through the setters, and readers take the values back through
 * the getters.
 */
package com.caldalor.zbj.json;

import java.io.Serializable;

/**
 * Implements Serializable, so an instance can be written whole with Java serialization. The nested
 * Cashier and OpenState types also implement Serializable, which serialization needs whenever
 * those fields are set.
 */
public class Login096Result implements Serializable {
    /**
     * The result code and message stay null until they are set, and nothing here checks them, so
     * callers decide what counts as success.
     */
    private String result_code;
    private String result_msg;

    /**
     * Stays null until setOpen_state is given an instance. OpenState is a private inner class, so
     * code outside this class can receive it from the getter but cannot name the type.
     */
    private OpenState open_state;
    /**
     * Int fields that are never set keep the default 0, so a stored 0 cannot be told apart from a
     * missing value.
     */
    private int daily_type;
    private int mstatus;
    private int card_recharge;
    private int is_admin;
    private int open_jukecrm;
    private int user_level;
    /**
     * String fields that are never set stay null. The setters store the given reference as it is,
     * with no trimming and no check for an empty value.
     */
    private String checkstandsendali;
    private String merchant_img;
    private String merchant_name;
    private String merchant_num;
    private String parentid;
    private String token;
    private String checkstandsend;
    private String cashier_num;
    private String company_name;
    private String checkstandsendname;
    private String print_status;
    private String serial_no;
    private String checkstandsendaliname;
    /**
     * Repeats most of the top-level fields. The two copies are independent and nothing here keeps
     * them in step, so setting merchant_name on the outer object leaves the Cashier's
     * merchant_name unchanged.
     */
    private Cashier cashier;

    public String getResult_code() {
        return result_code;
    }

    public void setResult_code(String result_code) {
        this.result_code = result_code;
    }

    public String getResult_msg() {
        return result_msg;
    }

    public void setResult_msg(String result_msg) {
        this.result_msg = result_msg;
    }

    public OpenState getOpen_state() {
        return open_state;
    }

    public void setOpen_state(OpenState open_state) {
        this.open_state = open_state;
    }

    /**
     * Returns the stored reference, so changes made through it are seen by this object.
     */
    public Cashier getCashier() {
        return cashier;
    }

    public void setCashier(Cashier cashier) {
        this.cashier = cashier;
    }

    public int getDaily_type() {
        return daily_type;
    }

    public void setDaily_type(int daily_type) {
        this.daily_type = daily_type;
    }

    public int getMstatus() {
        return mstatus;
    }

    public void setMstatus(int mstatus) {
        this.mstatus = mstatus;
    }

    public int getCard_recharge() {
        return card_recharge;
    }

    public void setCard_recharge(int card_recharge) {
        this.card_recharge = card_recharge;
    }

    public int getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(int is_admin) {
        this.is_admin = is_admin;
    }

    public int getOpen_jukecrm() {
        return open_jukecrm;
    }

    public void setOpen_jukecrm(int open_jukecrm) {
        this.open_jukecrm = open_jukecrm;
    }

    public int getUser_level() {
        return user_level;
    }

    public void setUser_level(int user_level) {
        this.user_level = user_level;
    }

    public String getCheckstandsendali() {
        return checkstandsendali;
    }

    public void setCheckstandsendali(String checkstandsendali) {
        this.checkstandsendali = checkstandsendali;
    }

    public String getMerchant_img() {
        return merchant_img;
    }

    public void setMerchant_img(String merchant_img) {
        this.merchant_img = merchant_img;
    }

    public String getMerchant_name() {
        return merchant_name;
    }

    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }

    public String getMerchant_num() {
        return merchant_num;
    }

    public void setMerchant_num(String merchant_num) {
        this.merchant_num = merchant_num;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCheckstandsend() {
        return checkstandsend;
    }

    public void setCheckstandsend(String checkstandsend) {
        this.checkstandsend = checkstandsend;
    }

    public String getCashier_num() {
        return cashier_num;
    }

    public void setCashier_num(String cashier_num) {
        this.cashier_num = cashier_num;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCheckstandsendname() {
        return checkstandsendname;
    }

    public void setCheckstandsendname(String checkstandsendname) {
        this.checkstandsendname = checkstandsendname;
    }

    public String getPrint_status() {
        return print_status;
    }

    public void setPrint_status(String print_status) {
        this.print_status = print_status;
    }

    public String getSerial_no() {
        return serial_no;
    }

    public void setSerial_no(String serial_no) {
        this.serial_no = serial_no;
    }

    public String getCheckstandsendaliname() {
        return checkstandsendaliname;
    }

    public void setCheckstandsendaliname(String checkstandsendaliname) {
        this.checkstandsendaliname = checkstandsendaliname;
    }

    /**
     * Cashier is a non-static inner class, so each instance is tied to an enclosing Login096Result
     * and can only be created through one. It has the same int and string fields as the outer
     * class but no result code, message, open state or nested cashier.
     */
    private class Cashier implements Serializable
    {
        /**
         * These fields have the same defaults as the outer ones: ints start at 0 and strings at
         * null.
         */
        private int daily_type;
        private int mstatus;
        private int card_recharge;
        private int is_admin;
        private int open_jukecrm;
        private int user_level;
        private String checkstandsendali;
        private String merchant_img;
        private String merchant_name;
        private String merchant_num;
        private String parentid;
        private String token;
        private String checkstandsend;
        private String cashier_num;
        private String company_name;
        private String checkstandsendname;
        private String print_status;
        private String serial_no;
        private String checkstandsendaliname;

        public int getDaily_type() {
            return daily_type;
        }

        public void setDaily_type(int daily_type) {
            this.daily_type = daily_type;
        }

        public int getMstatus() {
            return mstatus;
        }

        public void setMstatus(int mstatus) {
            this.mstatus = mstatus;
        }

        public int getCard_recharge() {
            return card_recharge;
        }

        public void setCard_recharge(int card_recharge) {
            this.card_recharge = card_recharge;
        }

        public int getIs_admin() {
            return is_admin;
        }

        public void setIs_admin(int is_admin) {
            this.is_admin = is_admin;
        }

        public int getOpen_jukecrm() {
            return open_jukecrm;
        }

        public void setOpen_jukecrm(int open_jukecrm) {
            this.open_jukecrm = open_jukecrm;
        }

        public int getUser_level() {
            return user_level;
        }

        public void setUser_level(int user_level) {
            this.user_level = user_level;
        }

        public String getCheckstandsendali() {
            return checkstandsendali;
        }

        public void setCheckstandsendali(String checkstandsendali) {
            this.checkstandsendali = checkstandsendali;
        }

        public String getMerchant_img() {
            return merchant_img;
        }

        public void setMerchant_img(String merchant_img) {
            this.merchant_img = merchant_img;
        }

        public String getMerchant_name() {
            return merchant_name;
        }

        public void setMerchant_name(String merchant_name) {
            this.merchant_name = merchant_name;
        }

        public String getMerchant_num() {
            return merchant_num;
        }

        public void setMerchant_num(String merchant_num) {
            this.merchant_num = merchant_num;
        }

        public String getParentid() {
            return parentid;
        }

        public void setParentid(String parentid) {
            this.parentid = parentid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getCheckstandsend() {
            return checkstandsend;
        }

        public void setCheckstandsend(String checkstandsend) {
            this.checkstandsend = checkstandsend;
        }

        public String getCashier_num() {
            return cashier_num;
        }

        public void setCashier_num(String cashier_num) {
            this.cashier_num = cashier_num;
        }

        public String getCompany_name() {
            return company_name;
        }

        public void setCompany_name(String company_name) {
            this.company_name = company_name;
        }

        public String getCheckstandsendname() {
            return checkstandsendname;
        }

        public void setCheckstandsendname(String checkstandsendname) {
            this.checkstandsendname = checkstandsendname;
        }

        public String getPrint_status() {
            return print_status;
        }

        public void setPrint_status(String print_status) {
            this.print_status = print_status;
        }

        public String getSerial_no() {
            return serial_no;
        }

        public void setSerial_no(String serial_no) {
            this.serial_no = serial_no;
        }

        public String getCheckstandsendaliname() {
            return checkstandsendaliname;
        }

        public void setCheckstandsendaliname(String checkstandsendaliname) {
            this.checkstandsendaliname = checkstandsendaliname;
        }
    }
    /**
     * OpenState holds five int flags behind plain accessors. Like Cashier, it is a non-static
     * inner class bound to an enclosing Login096Result.
     */
    private class OpenState implements Serializable
    {
        /**
         * Each flag is an int rather than a boolean, so any value can be stored. Nothing here
         * limits the flags to 0 and 1 or gives them a meaning.
         */
        private int qq;
        private int alipay;
        private int weixin;
        private int baidu;
        private int yizhifu;

        public int getQq() {
            return qq;
        }

        public void setQq(int qq) {
            this.qq = qq;
        }

        public int getAlipay() {
            return alipay;
        }

        public void setAlipay(int alipay) {
            this.alipay = alipay;
        }

        public int getWeixin() {
            return weixin;
        }

        public void setWeixin(int weixin) {
            this.weixin = weixin;
        }

        public int getBaidu() {
            return baidu;
        }

        public void setBaidu(int baidu) {
            this.baidu = baidu;
        }

        public int getYizhifu() {
            return yizhifu;
        }

        public void setYizhifu(int yizhifu) {
            this.yizhifu = yizhifu;
        }
    }

}
