/*
 * One shared holder of the previous page's title and url. The setters overwrite them, and the
 * getters return null until the first set. Both fields are volatile so other threads see new
 * values, but no lock ties a title to its url.
 */
package com.reyun.solar.engine.autotrack;

/**
 * 记录上一个页面的标题和地址，作为下一个页面浏览事件的来源页
 */
public final class AutoTrackInfoManager {

    private volatile String lastTitle;
    private volatile String lastUrl;

    private static final class ClassHolder {

        private static final AutoTrackInfoManager INSTANCE = new AutoTrackInfoManager();
    }

    public static AutoTrackInfoManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private AutoTrackInfoManager() {
    }

    public String getLastTitle() {
        return lastTitle;
    }

    public void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }
}
