package kr.co.pelvatix.mod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging by touch can be turned off, so a drag inside a page is not taken as a
 * page change.
 */
public class SwipeViewPager extends ViewPager {
    private boolean m_bPagingEnabled = true;

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean bEnabled) {
        m_bPagingEnabled = bEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return m_bPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_bPagingEnabled && super.onTouchEvent(event);
    }
}
