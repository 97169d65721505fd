/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the calls injected into fragments compile, load and run. It
 * records on standard output what happened to which fragment. The fragment is taken as an
 * Object because platform, support and AndroidX fragments share no base class.
 */
package com.tendcloud.auto;

import android.os.Bundle;
import android.view.View;

public class AutoFragmentManager {

    public static void onResume(Object fragment) {
        record(fragment, "resumed");
    }

    public static void onPause(Object fragment) {
        record(fragment, "paused");
    }

    public static void onVisibilityChangedToUser(Object fragment, boolean isVisibleToUser) {
        record(fragment, "visible to user=" + isVisibleToUser);
    }

    public static void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        record(fragment, "view created " + view);
    }

    public static void onHiddenChanged(Object fragment, boolean hidden) {
        record(fragment, "hidden=" + hidden);
    }

    private static void record(Object fragment, String event) {
        System.out.println("AutoTrack fragment " + fragment.getClass().getName() + " " + event);
    }
}
