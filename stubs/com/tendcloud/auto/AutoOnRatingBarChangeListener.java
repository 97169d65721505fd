/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import android.widget.RatingBar;

public class AutoOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
    private final RatingBar.OnRatingBarChangeListener listener;

    private AutoOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public static RatingBar.OnRatingBarChangeListener getOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
        return listener == null ? null : new AutoOnRatingBarChangeListener(listener);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        System.out.println("AutoTrack " + ratingBar + " rated " + rating + " fromUser=" + fromUser);
        listener.onRatingChanged(ratingBar, rating, fromUser);
    }
}
