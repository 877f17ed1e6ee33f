// Stand-in for the LoadingBar library (not served): makes the view LoadingBar shows.
package com.dyhdyh.widget.loading.factory;

import android.view.View;
import android.view.ViewGroup;

public interface LoadingFactory {

    /** The loading view; parent is the layout it will be added to (do not attach it). */
    View onCreateView(ViewGroup parent);
}
