/*
 * LinearLayout that shows a row of images, one per route control, with the current control
 * highlighted and its name in a text view. initializeMarks must be called once the layout holds
 * its progress group and gate text children; until then the selection methods change nothing. Each
 * image's right margin is derived from the screen width and the number of marks. Outside edit mode
 * the context is cast to Activity, so it has to be one.
 */
package com.gallato.androidlib.performance.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallato.androidlib.R;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;

public class PerformanceProgressLayout extends LinearLayout {
    private boolean marksInitialized = false;
    private TextView gateText;
    private IMovingRoute movingRoute;
    private LayoutInflater layoutInflater;
    private int currentGateIndex;

    private ImageView[] markViews;

    public PerformanceProgressLayout(Context context) {
        super(context);

        init(context);
    }

    public PerformanceProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // Skipped in the layout editor, where the context may not be an Activity; layoutInflater
        // then stays null.
        if (!isInEditMode()) {
            Activity activity = (Activity) context;

            layoutInflater = activity.getLayoutInflater();
        }
    }

    public boolean isMarksInitialized() {
        return marksInitialized;
    }

    public void initializeMarks(IMovingRoute route, int firstActiveGate) {
        // Runs at most once: later calls are ignored even with another route, as are null or empty
        // routes.
        if (!this.marksInitialized && route != null && route.getControls() != null && route.getControls().size() != 0) {
            movingRoute = route;

            int marks = movingRoute.getControls().size();
            marksInitialized = true;

            markViews = new ImageView[marks];

            LinearLayout gatesLayout = findViewById(R.id.performance_table_progress_group);
            gateText = findViewById(R.id.performance_table_progress_gate_text);

            // To get the available size for the gates horizontal view
            // screen size - gate text - padding (0 similar to first)- number of gates * padding between gates
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // TODO define the size of gate_margin_text in dimens
            int textWidth = (80 + 5 * marks); // plus margin and padding between texts
            // For example, 5 marks gives a textWidth of 105; at scaledDensity 2 that is 210 px, so
            // a 1080 px wide screen leaves (1080 - 210) / 5 = 174 px per mark.
            int width = (metrics.widthPixels - (int) (textWidth * metrics.scaledDensity)) / marks;  // / number of gates
            for (int i = 0; i < marks; i++) {
                layoutInflater.inflate(R.layout.performance_table_progress_image, gatesLayout);
                // Child i is the i-th inflated image only when the group holds no children before
                // this loop.
                ImageView performanceTableProgressImage = gatesLayout.getChildAt(i).findViewById(R.id.performance_table_progress_imageview);
                // Set margins between images
                LayoutParams layoutParams = (LayoutParams) performanceTableProgressImage.getLayoutParams();

                // Every image, the last one included, gets a right margin of a third of the
                // per-mark width, 58 px in the example above.
                if (i == marks - 1) {
                    layoutParams.rightMargin = width / 3;
                } else {
                    layoutParams.rightMargin = (width / 3);
                }
                performanceTableProgressImage.setLayoutParams(layoutParams);

                markViews[i] = performanceTableProgressImage;
            }

            // Clamped to the valid range: with 5 marks, 7 becomes 4 and -1 becomes 0.
            firstActiveGate = Math.max(0, Math.min(marks - 1, firstActiveGate));

            selectGate(firstActiveGate);
        }
    }

    public int getCurrentGateIndex() {
        return currentGateIndex;
    }

    public int selectPreviousGate() {
        // Stays at the first gate; callers always get the resulting index back.
        if (currentGateIndex == 0) {
            return currentGateIndex;
        }

        selectGate(currentGateIndex - 1);

        return currentGateIndex;
    }

    public int selectNextGate() {
        // markViews is null before initializeMarks has run.
        if (markViews == null || currentGateIndex == markViews.length - 1) {
            return currentGateIndex;
        }

        selectGate(currentGateIndex + 1);

        return currentGateIndex;
    }

    public boolean selectGate(int gateIndex) {
        // Returns false and keeps the current index when the layout is not initialized or the
        // index is out of range.
        if (markViews == null || movingRoute == null || gateIndex < 0 || gateIndex > markViews.length - 1) {
            return false;
        }

        currentGateIndex = gateIndex;

        // The name comes from the route control at the same index as the highlighted image.
        gateText.setText(movingRoute.getControls().get(gateIndex).getName());

        int index = 0;
        // Every image is reset, so only the selected one shows the current drawable.
        for (ImageView markImage : markViews) {
            if (index == gateIndex) {
                markImage.setImageResource(R.drawable.ic_split_current);
            } else {
                markImage.setImageResource(R.drawable.ic_split_other);
            }

            index++;
        }

        return true;
    }

}
