package com.ralnolin.bean;

import java.io.Serializable;

/**
 * 钱包. The balance in yuan. Serializable because User holds one.
 */
public class Wallet implements Serializable {

    private static final long serialVersionUID = 1L;

    private double money;

    public double getMoney() {
        return money;
    }
}
