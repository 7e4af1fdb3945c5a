/*
 * Forwards each checked-state change to the app's listener and then reports a click on the button,
 * in both directions. A programmatic setChecked also reaches this listener, so it is reported too.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.widget.CompoundButton;

/**
 * 包装 CompoundButton 的选中状态监听，状态改变后上报点击事件
 */
public final class WrapperOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final CompoundButton.OnCheckedChangeListener source;

    public WrapperOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener source) {
        this.source = source;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        source.onCheckedChanged(buttonView, isChecked);
        HookUtil.trackAppClick(buttonView);
    }
}
