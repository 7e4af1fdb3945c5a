/*
 * Wraps a SeekBar listener and forwards all three callbacks unchanged.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.widget.SeekBar;

/**
 * 包装 SeekBar 的监听，拖动结束时上报一次点击事件，不逐个上报进度变化
 */
public final class WrapperOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final SeekBar.OnSeekBarChangeListener source;

    public WrapperOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener source) {
        this.source = source;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress updates can arrive many times per drag, so they are only forwarded here.
        source.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        source.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        source.onStopTrackingTouch(seekBar);
        // Reports once per drag, when the touch ends, after the app's own handler. A setProgress
        // call from code never reaches this callback, so it is not reported.
        HookUtil.trackAppClick(seekBar);
    }
}
