/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.view.View;
import android.widget.AdapterView;

public class AutoOnItemClickListener implements AdapterView.OnItemClickListener {
    private final AdapterView.OnItemClickListener listener;

    private AutoOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public static AdapterView.OnItemClickListener getAutoOnItemClickListener(AdapterView.OnItemClickListener listener) {
        return listener == null ? null : new AutoOnItemClickListener(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("AutoTrack item " + position + " clicked in " + parent);
        listener.onItemClick(parent, view, position, id);
    }
}
