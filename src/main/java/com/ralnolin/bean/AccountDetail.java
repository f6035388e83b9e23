package com.ralnolin.bean;

import java.io.Serializable;

/**
 * 账户明细详情. The reply to UserManager.searchAccountDetail, sent on in its broadcast as
 * Serializable. No screen reads any of its fields, so it holds none; Gson skips the reply's keys.
 */
public class AccountDetail implements Serializable {

    private static final long serialVersionUID = 1L;
}
