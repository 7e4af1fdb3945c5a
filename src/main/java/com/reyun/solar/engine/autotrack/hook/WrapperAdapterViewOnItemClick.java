/*
 * Wraps an AdapterView item-click listener so the app's own listener still runs, and then the
 * tapped row view is reported as a click.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.view.View;
import android.widget.AdapterView;

/**
 * 包装 ListView / GridView 的条目点击监听，以被点击的条目上报点击事件
 */
public final class WrapperAdapterViewOnItemClick implements AdapterView.OnItemClickListener {

    private final AdapterView.OnItemClickListener source;

    public WrapperAdapterViewOnItemClick(AdapterView.OnItemClickListener source) {
        this.source = source;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The app's listener runs first, so if it throws, the report below is skipped.
        source.onItemClick(parent, view, position, id);
        HookUtil.trackAppClick(view);
    }
}
