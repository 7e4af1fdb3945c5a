package com.reyun.solar.engine.tracker;

/**
 * 用户删除方式: by account id or by visitor id.
 */
public enum SEUserDeleteType {
    DELETE_BY_ACCOUNTID,
    DELETE_BY_VISITORID
}
