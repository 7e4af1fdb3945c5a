/*
 * Every rating change reaches the app's listener, and the fromUser flag decides whether a click is
 * also reported.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.widget.RatingBar;

/**
 * 包装 RatingBar 的评分监听，只上报用户操作引起的改变
 */
public final class WrapperOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {

    private final RatingBar.OnRatingBarChangeListener source;

    public WrapperOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener source) {
        this.source = source;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        source.onRatingChanged(ratingBar, rating, fromUser);
        // Example: setRating called from code arrives with fromUser false, so it is forwarded
        // without a report.
        if (fromUser) {
            HookUtil.trackAppClick(ratingBar);
        }
    }
}
