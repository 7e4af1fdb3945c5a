/*
 * Public mutable fields with no checks, so unset numbers stay 0 and unset strings stay null.
 */
package com.reyun.solar.engine.db;

/**
 * 远程配置表的一行
 */
public class RemoteConfigInfo {
    public String name;
    public int type;
    public String value;
    public int source;
    public int data_status;
    public String group_id;
    public String entity_id;
    public int status;
}
