/*
 * Wraps a selection listener and forwards both callbacks unchanged; only an actual selection adds
 * a click report.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.view.View;
import android.widget.AdapterView;

/**
 * 包装 Spinner 的选中监听，选中后以 Spinner 本身上报点击事件
 */
public final class WrapperAdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final AdapterView.OnItemSelectedListener source;

    public WrapperAdapterViewOnItemSelectedListener(AdapterView.OnItemSelectedListener source) {
        this.source = source;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        source.onItemSelected(parent, view, position, id);
        // Reports the parent rather than the chosen item view.
        HookUtil.trackAppClick(parent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the selection is forwarded but produces no click report.
        source.onNothingSelected(parent);
    }
}
