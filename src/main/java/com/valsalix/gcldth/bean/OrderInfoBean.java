/*
 * Pairs a PayCheckBean with an integer state. DatabaseUtil stores the bean as JSON and the state
 * in its own column.
 */
package com.valsalix.gcldth.bean;

/**
 * An order kept in the local order table, with its state.
 */
public class OrderInfoBean {

    private PayCheckBean payBean;

    /**
     * DatabaseUtil.getOrders returns only rows whose state is 0, so 0 marks an order still to be
     * checked.
     */
    private int state;

    public PayCheckBean getPayBean() {
        return payBean;
    }

    public void setPayBean(PayCheckBean payBean) {
        this.payBean = payBean;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
