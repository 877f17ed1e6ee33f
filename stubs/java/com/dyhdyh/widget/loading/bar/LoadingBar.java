// Stand-in for the LoadingBar library (not served): shows a factory's loading view over a parent
// view and removes it again.
package com.dyhdyh.widget.loading.bar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

import java.util.Map;
import java.util.WeakHashMap;

public class LoadingBar {

    /** The loading view shown for each parent passed to make(). */
    private static final Map<View, View> SHOWING = new WeakHashMap<>();

    private final View parent;
    private final LoadingFactory factory;

    private LoadingBar(View parent, LoadingFactory factory) {
        this.parent = parent;
        this.factory = factory;
    }

    public static LoadingBar make(View parent, LoadingFactory factory) {
        return new LoadingBar(parent, factory);
    }

    /**
     * Adds the factory's view, filling the parent when it is a FrameLayout or RelativeLayout,
     * otherwise its nearest such ancestor. Does nothing while one is already shown there.
     */
    public void show() {
        if (SHOWING.containsKey(parent)) {
            return;
        }
        ViewGroup container = overlayContainer(parent);
        if (container == null) {
            return;
        }
        View loading = factory.onCreateView(container);
        container.addView(loading, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading.bringToFront();
        SHOWING.put(parent, loading);
    }

    /** Removes the view shown for this parent, if any. */
    public static void cancel(View parent) {
        View loading = SHOWING.remove(parent);
        if (loading != null && loading.getParent() instanceof ViewGroup) {
            ((ViewGroup) loading.getParent()).removeView(loading);
        }
    }

    private static ViewGroup overlayContainer(View view) {
        View v = view;
        while (v != null) {
            if (v instanceof FrameLayout || v instanceof RelativeLayout) {
                return (ViewGroup) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return null;
    }
}
