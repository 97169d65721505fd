// Test app: one method per listener setter that the plug-in wraps, and one look-alike it must leave.
package com.example.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

public class Listeners {
    public void click(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void itemClick(ListView list, AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void checked(CheckBox box, CompoundButton.OnCheckedChangeListener listener) {
        box.setOnCheckedChangeListener(listener);
    }

    /**
     * RadioGroup.OnCheckedChangeListener is a different interface from the CompoundButton one
     * above, despite the same setter name; it receives the checked id as an int rather than a
     * boolean.
     */
    public void radio(RadioGroup group, RadioGroup.OnCheckedChangeListener listener) {
        group.setOnCheckedChangeListener(listener);
    }

    /**
     * Support-library ViewPager uses addOnPageChangeListener rather than a setter, so the listener
     * is added alongside any already registered.
     */
    public void page(android.support.v4.view.ViewPager pager, android.support.v4.view.ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /**
     * Same call as page, differing only in the AndroidX owner type.
     */
    public void xPage(androidx.viewpager.widget.ViewPager pager, androidx.viewpager.widget.ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void rating(RatingBar bar, RatingBar.OnRatingBarChangeListener listener) {
        bar.setOnRatingBarChangeListener(listener);
    }

    public void seek(SeekBar bar, SeekBar.OnSeekBarChangeListener listener) {
        bar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Plain merely stores the listener in a field and is not a View, so only the owner type sets
     * this call apart.
     */
    public void notAView(Plain plain, View.OnClickListener listener) {
        plain.setOnClickListener(listener);
    }
}
