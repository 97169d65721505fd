/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.widget.RadioGroup;

public class AutoGroupRadioOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    private final RadioGroup.OnCheckedChangeListener listener;

    private AutoGroupRadioOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public static RadioGroup.OnCheckedChangeListener getOnCheckChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        return listener == null ? null : new AutoGroupRadioOnCheckedChangeListener(listener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        System.out.println("AutoTrack " + group + " checked id " + checkedId);
        listener.onCheckedChanged(group, checkedId);
    }
}
