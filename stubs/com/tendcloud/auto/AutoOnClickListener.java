/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.view.View;

public class AutoOnClickListener implements View.OnClickListener {
    private final View.OnClickListener listener;

    private AutoOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public static View.OnClickListener getAutoOnClickListener(View.OnClickListener listener) {
        return listener == null ? null : new AutoOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        System.out.println("AutoTrack click on " + view);
        listener.onClick(view);
    }
}
