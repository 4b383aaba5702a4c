/*
 * Write-only request object for login and registration: it has setters and no getters, and every
 * field stays null until its setter runs. It carries the app id, user name, password, registration
 * phone, user and account types, a third-party id, a country and a sign value.
 */
package com.valsalix.gcldth.bean;

/**
 * The login and register request; its field names are the server's keys.
 */
public class UserCheckBean {

    /**
     * A String here, while GameBean holds the app id as an int.
     */
    private String appId;

    private String userName;

    private String password;

    private String registerPhone;

    private String userType;

    private String accountType;

    private String thirdId;

    private String country;

    private String sign;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRegisterPhone(String registerPhone) {
        this.registerPhone = registerPhone;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
