/*
 * A LinearLayout whose decision to take touch events away from its children can be handed to an
 * outside listener. When a listener is set, its answer replaces the default one, so it can make
 * the layout claim a gesture.
 */
package com.gallato.androidlib.map.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutMap extends LinearLayout {

    public interface OnInterceptTouchEventListener {

        boolean onInterceptTouchEvent(MotionEvent motionEvent);
    }

    private OnInterceptTouchEventListener interceptTouchListener;

    public LinearLayoutMap(Context context) {
        super(context);
    }

    public LinearLayoutMap(Context context, AttributeSet attrs) {
        super (context, attrs);
    }
  
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {  
        // Once a listener is set, the superclass logic is skipped entirely. Passing null to the
        // setter brings back the default behaviour.
        if (interceptTouchListener != null) {
            return interceptTouchListener.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }  
  
    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener interceptTouchListener) {
        this.interceptTouchListener = interceptTouchListener;
    }
}
