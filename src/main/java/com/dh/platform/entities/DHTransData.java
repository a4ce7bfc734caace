package com.dh.platform.entities;

/**
 * An order the server created (its field names are the server's), with the store's purchase data
 * (sdkmemo) once paid.
 */
public class DHTransData {

    /**
     * dhorder is the key TransDataStore saves this under, so it must be set before saving.
     */
    public String dhorder;
    public int region;
    public boolean isSDKOrder;
    private String userid;
    private String gameid;
    private String proid;
    private String pronum;
    private String price;
    private String currency;
    private String channel;
    private String memo;
    private String sdkmemo;

    /** The order as the pay-info store keeps it: order id, product, price and currency. */
    public DHPlatformOrderResult getOrderInfo() {
        // Only these four fields are carried over. result stays 0, which is not verified (1).
        DHPlatformOrderResult info = new DHPlatformOrderResult();
        info.dh_order = dhorder;
        info.proId = proid;
        info.price = price;
        info.currency = currency;
        return info;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getProid() {
        return proid;
    }

    public void setProid(String proid) {
        this.proid = proid;
    }

    public void setPronum(String pronum) {
        this.pronum = pronum;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSdkmemo(String sdkmemo) {
        this.sdkmemo = sdkmemo;
    }
}
