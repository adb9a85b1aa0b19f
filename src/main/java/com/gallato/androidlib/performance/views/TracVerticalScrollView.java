/*
 * Vertical scroll view that hands all of its touch handling to
 * PerformanceTableActivity.processVerticalScrollOnTouchEvent.
 */
package com.gallato.androidlib.performance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.gallato.androidlib.performance.PerformanceTableActivity;

public class TracVerticalScrollView extends ScrollView {
    private PerformanceTableActivity _activity;

    public TracVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setParentActivity(context);
    }

    public TracVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setParentActivity(context);
    }

    public TracVerticalScrollView(Context context) {
        super(context);

        setParentActivity(context);
    }

    private void setParentActivity(Context context) {
        if (!isInEditMode()) {
            _activity = (PerformanceTableActivity) context;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true to keep the whole gesture, and ScrollView's own touch scrolling is never
        // called.
        _activity.processVerticalScrollOnTouchEvent(ev);
        return true;
    }
}
