// Stand-in for SmartRefreshLayout 1.x (not served): the layout as its refresh listener sees it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Ends the refresh in progress. */
    void finishRefresh();
}
