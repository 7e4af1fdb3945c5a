/*
 * The app's handler runs first and then the same view is reported; an exception from the handler
 * skips the report.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.view.View;

/**
 * 包装原有的点击监听，点击后上报点击事件
 */
public final class WrapperOnClickListener implements View.OnClickListener {

    private final View.OnClickListener source;

    public WrapperOnClickListener(View.OnClickListener source) {
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        source.onClick(view);
        HookUtil.trackAppClick(view);
    }
}
