/*
 * Mutable request object for a Google Play payment. It is filled through setters with the user,
 * app, product, zone and game order ids, the pay way, the receipt, a signature pair and a sign
 * value. DatabaseUtil saves whole instances as Gson JSON and rebuilds them from it, so the field
 * names are also the stored JSON's keys.
 */
package com.valsalix.gcldth.bean;

/**
 * The Google Play receipt sent for verification; its field names are the server's keys.
 */
public class PayCheckBean {

    /**
     * Renaming any field makes Gson skip that value in rows saved before the rename, leaving it
     * null.
     */
    private String userId;

    private String appId;

    private String productId;

    private String gameZoneId;

    private String receipt;

    /**
     * DatabaseUtil copies this value into the orderId column, and updateOrderInfo and delete find
     * rows by it, so it must be set before the order is saved.
     */
    private String gameOrderId;

    private String payWay;

    private String signature;

    private String signatureData;

    private String sign;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getGameZoneId() {
        return gameZoneId;
    }

    public void setGameZoneId(String gameZoneId) {
        this.gameZoneId = gameZoneId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(String signatureData) {
        this.signatureData = signatureData;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
