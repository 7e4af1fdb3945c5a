/*
 * Forwards the change, then looks up the newly checked button inside the group by its id and
 * reports that button rather than the group.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.widget.RadioGroup;

/**
 * 包装 RadioGroup 的选中监听，以被选中的 RadioButton 上报点击事件
 */
public final class WrapperRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

    private final RadioGroup.OnCheckedChangeListener source;

    public WrapperRadioGroupOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener source) {
        this.source = source;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        source.onCheckedChanged(group, checkedId);
        // clearCheck 传入 -1，找不到 View 时 trackAppClick 直接返回
        HookUtil.trackAppClick(group.findViewById(checkedId));
    }
}
