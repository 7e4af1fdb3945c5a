/*
 * Wraps an ExpandableListView group-click listener and reports the group header view after the
 * app's listener runs.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * 包装 ExpandableListView 的分组点击监听
 */
public final class WrapperOnGroupClickListener implements ExpandableListView.OnGroupClickListener {

    private final ExpandableListView.OnGroupClickListener source;

    public WrapperOnGroupClickListener(ExpandableListView.OnGroupClickListener source) {
        this.source = source;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Returning the app's flag leaves the expand and collapse behaviour as the app chose it.
        boolean handled = source.onGroupClick(parent, view, groupPosition, id);
        HookUtil.trackAppClick(view);
        return handled;
    }
}
