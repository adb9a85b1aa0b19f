/*
 * Shows race progress on the child ProgressBar with id map_progressbar, with one icon overlaid for
 * each course buoy or gate, spaced evenly along the bar. Progress in percent is squeezed into the
 * bar's 5–95 range so that 0 and 100 line up with the first and last marker. For sailing events
 * the value comes from the leader's passed control points plus the covered share of the current
 * leg. For other events it is the elapsed share of the tracking time window.
 */
package com.gallato.androidlib.map.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.model.lib.api.event.EventType;

import java.util.ArrayList;
import java.util.List;

public class ProgressBarLayout extends RelativeLayout {

    private ProgressBar progressBar;
    /**
     * One entry per marker in course order: true draws a gate icon, false a buoy icon.
     */
    private List<Boolean> buoysAndGates = new ArrayList<>();

    public ProgressBarLayout(Context context) {
        super(context);
    }

    public ProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initializeMarkers(List<Boolean> buoysAndGates) {
        if (buoysAndGates != null) {
            this.buoysAndGates = buoysAndGates;
            redrawMarkers();
        }
    }

    public void redrawMarkers() {

        removeAllMarkers();

        // The bar's current pixel width is used, so this gives meaningful positions only after the
        // bar has been laid out.
        float pWidth = getProgressBarWidth();
        float pixelsPerPercent = pWidth / 100.0f;

        // 5% on the left and 5% on the right should be margins and there's no
        // marker. In the middle we have (100-10)%
        float progressWidth = pWidth - 10.0f * pixelsPerPercent;
        // Example: a 1000 px bar with 5 markers gives 10 px per percent, a 900 px span, 225 px
        // between markers, and a start offset of 50 px minus 4 dp.
        float distanceBetweenMarks = progressWidth / (buoysAndGates.size() - 1);
        float startOffset = 5.0f * pixelsPerPercent - convertDpToPx(4);// 5% of
        // total
        // width of
        // the
        // layout.

        int i = 0;
        for (Boolean isGate : buoysAndGates) {

            ImageView marker = createProgressMarker(isGate);
            RelativeLayout.LayoutParams param = createProgressMarkerParams(isGate);

            param.leftMargin = Math.round(startOffset + distanceBetweenMarks * i);

            addView(marker, param);
            i++;
        }
    }

    public void setProgress(double progress) {

        // Clamps progress to 0–100 and then maps it to 5–95. Examples: 0 gives 5, 50 gives 50, and
        // 150 is clamped to 100, which gives 95.
        double computedPercent = 5.0 + 0.9f * Math.min(100.0, Math.max(0.0, progress));
        int progressInt = (int) Math.round(computedPercent);

        if (progressInt >= 0) {
            getProgressBar().setProgress(progressInt);
        }
    }

    public void updateRaceProgress() {
        // Any exception while reading event data is logged, and the bar keeps its previous value.
        try {
            double progress = isSailingEvent() ? getSailingProgress() : getNonSailingProgress();
            setProgress(progress);
        } catch (Exception e) {
            Log.e("x", "updateRaceProgress - Exception", e);
        }
    }

    /**
     * Returns true for Sailing and Offshore Sailing events.
     */
    private boolean isSailingEvent() {
        return App.getEventData().getEventType() == EventType.SAILING || App.getEventData().getEventType() == EventType.OFFSHORESAILING;
    }

    /**
     * Returns computed sailing progress in % values.
     */
    private double getSailingProgress() {
        ISailingResultItem leader = (ISailingResultItem) App.getEventData().getRaceData().getLeader();

        double progress = 0; // % - in the range of 0-100.

        if (leader != null) {
            int latestIdx = leader.getLatestPassedControlPointIndex();
            if (latestIdx >= 0) {
                double distanceToNext = leader.getDistToNextControl();

                // fraction of the current leg already covered by the leader
                progress = Math.max(0, leader.getLegDist(latestIdx) - distanceToNext)
                        / leader.getLegDist(latestIdx);

                // A zero-length leg makes this 0/0, which is turned into no progress within the
                // leg.
                if (Double.isNaN(progress)) {
                    progress = 0;
                }

                int currentRoutePointsCount = ApiHelper.getBuoysAndGates().getCurrentRoute(null).size();

                // Example: control point index 2 passed, 0.75 of the next leg covered, 5 route
                // points gives 2.75 / 4 × 100 = 68.75 percent.
                progress = (latestIdx + progress) / (currentRoutePointsCount - 1) * 100;
            }
        }

        return progress;
    }

    /**
     * Returns computed progress for non-sailing events in % values.
     */
    private double getNonSailingProgress() {
        ApiTimer timer = (ApiTimer) App.getEventData().getTimer();

        long startTime = timer.getTrackingStartTime();
        long endTime = timer.getTrackingEndTime();
        long currentTime = timer.getCurrentTime();

        double progress = 0;

        if (endTime > startTime) {
            // Example: start 1000, end 5000, current 2000 gives 0.25, returned as 25. Values
            // before the start or after the end are clamped later in setProgress. An empty or
            // inverted window yields 0.
            progress = ((double) (currentTime - startTime)) / (endTime - startTime);
        }

        return progress * 100;
    }

    private ImageView createProgressMarker(boolean isGate) {
        ImageView marker = new ImageView(getContext());

        if (isGate) {
            marker.setImageResource(R.drawable.ic_progress_gateway);
        } else {
            marker.setImageResource(R.drawable.ic_progress_buoy);
        }

        return marker;
    }

    private RelativeLayout.LayoutParams createProgressMarkerParams(boolean isGate) {
        // Gates get 4 dp top and bottom margins, buoys 13 dp.
        int margin = convertDpToPx(isGate ? 4 : 13);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.topMargin = margin;
        param.bottomMargin = margin;
        // Aligning with the bar's left edge makes leftMargin measure from the start of the bar.
        param.addRule(RelativeLayout.ALIGN_LEFT, R.id.map_progressbar);
        param.addRule(RelativeLayout.CENTER_VERTICAL);

        return param;
    }

    /**
     * Removes every ImageView child, not only those added by redrawMarkers. The views are
     * collected first because removing while indexing would shift the later children.
     */
    private void removeAllMarkers() {
        List<View> viewsForRemoval = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ImageView) {
                viewsForRemoval.add(childView);
            }
        }

        for (View view : viewsForRemoval) {
            removeView(view);
        }
    }

    private ProgressBar getProgressBar() {
        // Looked up once and cached for later calls.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.map_progressbar);
        }

        return progressBar;
    }

    private int convertDpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
                .getResources().getDisplayMetrics()));
    }

    private float getProgressBarWidth() {
        return getProgressBar().getWidth();
    }
}
