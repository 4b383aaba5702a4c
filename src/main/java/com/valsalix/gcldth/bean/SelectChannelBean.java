/*
 * Immutable pair of a channel code and a drawable resource id. The adapter shows the drawable and
 * does not read the code.
 */
package com.valsalix.gcldth.bean;

/**
 * A choice on a pay screen: its code and its picture.
 */
public class SelectChannelBean {

    /**
     * The select screen uses "googleplay" for its only channel.
     */
    private String code;

    private int drawableId;

    public SelectChannelBean(String code, int drawableId) {
        this.code = code;
        this.drawableId = drawableId;
    }

    public String getCode() {
        return code;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
