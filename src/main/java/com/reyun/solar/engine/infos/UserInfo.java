package com.reyun.solar.engine.infos;

import com.reyun.solar.engine.utils.CheckUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

/**
 * Who the events are about: the visitor and account ids (kept under "visitor_id" and
 * "account_id"), the GAID (kept under "adid", which the events read) and the channel.
 */
public final class UserInfo {

    private volatile String channel;

    /**
     * An id longer than the length rule allows is not taken.
     */
    public void setVisitorID(String visitorId) {
        if (CheckUtil.isLegalLength(visitorId)) {
            SPUtils.putString("visitor_id", visitorId);
        }
    }

    public String getVisitorID() {
        return SPUtils.getString("visitor_id", "");
    }

    public void setAccountId(String accountId) {
        if (CheckUtil.isLegalLength(accountId)) {
            SPUtils.putString("account_id", accountId);
        }
    }

    public String getAccountID() {
        return SPUtils.getString("account_id", "");
    }

    public void clearAccountID() {
        SPUtils.putString("account_id", "");
    }

    public void setGaid(String gaid) {
        SPUtils.putString("adid", gaid);
    }

    public String getGaid() {
        return SPUtils.getString("adid", "");
    }

    /**
     * Kept in memory only; the events fall back to the UMENG_CHANNEL meta-data while it is unset.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
