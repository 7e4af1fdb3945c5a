/*
 * Wraps an ExpandableListView child-click listener, forwarding the call and then reporting the
 * clicked child view.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * 包装 ExpandableListView 的子项点击监听
 */
public final class WrapperOnChildClickListener implements ExpandableListView.OnChildClickListener {

    private final ExpandableListView.OnChildClickListener source;

    public WrapperOnChildClickListener(ExpandableListView.OnChildClickListener source) {
        this.source = source;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // The handled flag is taken before tracking and returned unchanged, so the list's default
        // handling depends only on the app's answer.
        boolean handled = source.onChildClick(parent, view, groupPosition, childPosition, id);
        HookUtil.trackAppClick(view);
        return handled;
    }
}
