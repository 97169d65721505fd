/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.widget.SeekBar;

public class AutoOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar.OnSeekBarChangeListener listener;

    private AutoOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public static SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        return listener == null ? null : new AutoOnSeekBarChangeListener(listener);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        listener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        System.out.println("AutoTrack " + seekBar + " moved to " + seekBar.getProgress());
        listener.onStopTrackingTouch(seekBar);
    }
}
