/*
 * Mutable request object for a card payment: an instance made with no arguments is filled through
 * setters, and every field stays null until set. It carries the user, app, zone and game order
 * ids, the pay way, the card's type, number and PIN, and a sign value.
 */
package com.valsalix.gcldth.bean;

/**
 * The card charge sent for verification; its field names are the server's keys.
 */
public class PayCardCheckBean {

    private String userId;

    /**
     * A String here, though GameBean keeps the app id as an int, so callers convert it.
     */
    private String appId;

    private String gameZoneId;

    /**
     * The game's own order id. PayCheckBean carries the same field, and DatabaseUtil uses that one
     * as the row key.
     */
    private String gameOrderId;

    private String payWay;

    private String cardType;

    private String cardNo;

    private String pin;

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

    public String getGameZoneId() {
        return gameZoneId;
    }

    public void setGameZoneId(String gameZoneId) {
        this.gameZoneId = gameZoneId;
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

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
