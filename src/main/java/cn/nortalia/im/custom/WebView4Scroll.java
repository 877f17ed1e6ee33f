/*
 * WebView that reports it can still scroll up whenever the page is not at its top, so a parent
 * refresh layout only gets the pull at the top.
 */
package cn.nortalia.im.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 放在下拉刷新布局中的 WebView：只有页面滚动到顶部时，下拉才交给刷新布局
 */
public class WebView4Scroll extends WebView {

    public WebView4Scroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 刷新布局通过 canScrollVertically(-1) 判断内容能否继续上滚：
     * 页面不在顶部时返回 true，此时下拉用于滚动页面而不是刷新
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            // A scrollY of 0 means the top, so only then does an upward check return false and a
            // downward pull reach the refresh layout.
            return getScrollY() > 0;
        }
        return super.canScrollVertically(direction);
    }
}
