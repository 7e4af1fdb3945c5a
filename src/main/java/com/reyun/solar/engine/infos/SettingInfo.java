package com.reyun.solar.engine.infos;

/**
 * The settings the server sends (stored under "setting_data", applied by SettingUtil). Times are
 * in seconds; a value of 0 or less means the user of the field takes its own default.
 */
public final class SettingInfo {
    public String receiverDomain;
    public String ruleDomain;
    public String receiverSDKLogDomain;

    public long settingInterval;
    public long ruleInterval;
    public long settingPolingMinRange;
    public long settingPolingMaxRange;
    public long rulePolingMinRange;
    public long rulePolingMaxRange;

    public int receiverTimeout;
    public int settingTimeout;
    public int ruleTimeout;
    public int receivertRetryTimes;
    public int settingRetryTimes;
    public int ruleRetryTimes;
    public int oaidTimeout;
    public int gaidTimeout;
    public int metaTimeout;

    // Attribution: delay before a retry, retries allowed, request timeout, how long after the
    // first request attribution is still asked for, and the least time between two requests.
    public int attDataInterval;
    public int attRetryLimit;
    public int attTimeout;
    public int attValidity;
    public int attRequestInterval;
}
