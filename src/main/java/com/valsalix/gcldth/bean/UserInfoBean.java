/*
 * Immutable record of a user's id, name, password and account type, set once by the constructor.
 */
package com.valsalix.gcldth.bean;

/**
 * The account saved after a login or registration.
 */
public class UserInfoBean {

    private String userId;

    private String userName;

    private String password;

    private String accountType;

    /**
     * The argument order is id, name, password, account type. All four are Strings, so swapped
     * arguments still compile.
     */
    public UserInfoBean(String userId, String userName, String password, String accountType) {
        this.userId = userId;
        this.userName = userName;
        this.password = password;
        this.accountType = accountType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the password field, although the getter's name differs from the field's.
     */
    public String getUserPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }
}
