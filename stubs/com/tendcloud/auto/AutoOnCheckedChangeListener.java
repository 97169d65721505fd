/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.widget.CompoundButton;

public class AutoOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final CompoundButton.OnCheckedChangeListener listener;

    private AutoOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public static CompoundButton.OnCheckedChangeListener getOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        return listener == null ? null : new AutoOnCheckedChangeListener(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        System.out.println("AutoTrack " + button + " checked=" + isChecked);
        listener.onCheckedChanged(button, isChecked);
    }
}
