/*
 * Horizontal scroll view that reports each touch-down position to PerformanceTableActivity and
 * passes every touch event to the activity's vertical scroll handling before doing its own
 * horizontal scrolling.
 */
package com.gallato.androidlib.performance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.gallato.androidlib.performance.PerformanceTableActivity;

public class TracHorizontalScrollView extends HorizontalScrollView {
    private PerformanceTableActivity _activity;

    public TracHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setParentActivity(context);
    }

    public TracHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setParentActivity(context);
    }

    public TracHorizontalScrollView(Context context) {
        super(context);

        setParentActivity(context);
    }

    /**
     * Edit mode skips the cast, because the preview context is not the activity; outside it, the
     * context must be a PerformanceTableActivity.
     */
    private void setParentActivity(Context context) {
        if (!isInEditMode()) {
            _activity = (PerformanceTableActivity) context;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            _activity.setClickX(ev.getX());
            _activity.setClickY(ev.getY());
        }

        _activity.processVerticalScrollOnTouchEvent(ev);

        return super.onTouchEvent(ev);
    }
}
