/*
 * A Google MapView that works with the overlay MapSurfaceView and the host activity. Every touch
 * stops the auto producer, pulls the zoom back within the activity's limits, and pushes the new
 * camera to the overlay for a redraw. A gesture detector turns a single tap into following the
 * competitor under the finger or, failing that, into a click on the nearest visible course mark. A
 * timer start/stop listener is registered once the activity reports its API ready; it tracks
 * whether the timer runs and decides whether a tap-follow needs its own delayed redraw.
 */
package com.gallato.androidlib.map.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.gallato.androidlib.App;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.autoproduce.AutoProducer;
import com.gallato.androidlib.map.drawables.Mark;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.timer.lib.api.ITimeStartStopListener;

import java.util.List;

public class TracMapView extends MapView {

    private final String CLASS_NAME = TracMapView.class.getSimpleName();

    private MapSurfaceView surface;
    private CompetitorMarkerManager competitorMarkerManager;
    private TracMapActivity activity;
    private List<Mark> marks;
    private OnMarkClickListener onMarkClickListener;
    private Handler activityHandler;
    private GoogleMap map;

    /**
     * Starts false and becomes true only after the API is ready. From then on it mirrors the start
     * and stop callbacks of the timer.
     */
    private boolean timerRunning = false;

    public interface OnMarkClickListener {
        void onMarkClick(MapView view, Mark clickedMark);
    }

    public void setOnMarkClickListener(OnMarkClickListener onMarkClickListener) {
        this.onMarkClickListener = onMarkClickListener;
    }

    private TracMapActivity.OnApiInitializedListener apiInitializedListener = new TracMapActivity.OnApiInitializedListener() {
        @Override
        public void onApiReady() {
            timerRunning = true;
            App.getApiTimer().addTimerStartStopListener(timerStartStopListener);
        }
    };

    private ITimeStartStopListener timerStartStopListener = new ITimeStartStopListener() {
        @Override
        public void stop() {
            timerRunning = false;
        }

        @Override
        public void start() {
            timerRunning = true;
        }
    };

    public TracMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Feeds the gesture listener below, which gets events from onInterceptTouchEvent.
        detector = new GestureDetectorCompat(getContext(),new MyGestureListener());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (activity != null && map != null && map.getCameraPosition() != null) {
            double targetZoom = map.getCameraPosition().zoom;
            // Example: with mapMinZoom 18 and a camera zoom of 19, an autoProducerZoom of 0 forces
            // zoom 18. The second branch similarly lifts a zoom below mapMaxZoom up to it.
            if (targetZoom > activity.mapMinZoom && (activity.autoProducerZoom == 0 || activity.autoProducerZoom <= activity.mapMinZoom)) {
                targetZoom = activity.mapMinZoom;
            } else if (targetZoom < activity.mapMaxZoom && (activity.autoProducerZoom == 0 || activity.autoProducerZoom >= activity.mapMaxZoom)) {
                targetZoom = activity.mapMaxZoom;
            }

            // Any touch turns off automatic camera production.
            AutoProducer.getInstance().setActive(false);
            if (targetZoom != map.getCameraPosition().zoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo((float) targetZoom));
            }
            // Sends the camera and projection to the overlay so it redraws at once, without
            // clearing component data.
            if (surface != null) {
                surface.setMapProjectionCameraPosition(map.getProjection(), map.getCameraPosition());
                surface.refresh(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private GestureDetectorCompat detector;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector returns true for a fling, and for a tap that hit a competitor. Either
        // result makes this view take the event sequence from its children.
        return detector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    public void setSurface(MapSurfaceView surface) {
        this.surface = surface;
    }

    public void setCompetitorMarkerManager(CompetitorMarkerManager competitorMarkerManager) {
        this.competitorMarkerManager = competitorMarkerManager;
    }

    public void setMarks(List<Mark> marks) {
        this.marks = marks;
    }

    /**
     * Must be called with a non-null activity. map stays null until the asynchronous callback
     * delivers it, and dispatchTouchEvent checks for that.
     */
    public void setActivity(TracMapActivity activity) {
        this.activity = activity;
        this.activityHandler = new Handler(this.activity.getMainLooper());

        getMapAsync(tracMap -> map = tracMap);

        this.activity.addApiInitializedListener(apiInitializedListener);
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch-down cancels following. Returning false leaves the gesture unclaimed at
            // that point.
            if(competitorMarkerManager != null) {
                competitorMarkerManager.clearFollowing();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps are ignored in course laying mode and before an activity and overlay have been
            // set.
            if (activity == null || surface == null || surface.getCourseLayingMode()) {
                return false;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            Log.v(CLASS_NAME, String.format("Touch down event at: %s | %s OR: %s | %s", (int) event.getRawX(), (int) event.getRawY(), (int) event.getX(), (int) event.getY()));

            CompetitorMarker competitorMarker = null;
            boolean foundAtLeastOne = false;
            if(competitorMarkerManager != null){
                competitorMarkerManager.clearFollowing();
                competitorMarker = competitorMarkerManager.getCompetitorMarker(x, y);

                if (competitorMarker != null) {
                    foundAtLeastOne = true;
                    Log.i(CLASS_NAME, "TOUCHED BOAT: " + competitorMarker.getCompetitor().getName());
                    competitorMarkerManager.followCompetitor(competitorMarker.getCompetitor());

                    IPosition followedPosition = competitorMarkerManager.getFollowedCompetitorPosition();
                    if (followedPosition != null) {
                        // Centers the camera on the followed competitor's position.
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(followedPosition.getLatitude(), followedPosition.getLongitude())));

                        // When the timer is stopped, a redraw with the new camera is posted to the
                        // activity's main looper 250 ms later.
                        if (!timerRunning) {
                            activityHandler.postDelayed(() -> {
                                Log.d(CLASS_NAME, "refreshing post SBFM");
                                surface.setMapProjectionCameraPosition(map.getProjection(), map.getCameraPosition());
                                surface.refresh(false);
                            }, 250);
                        }
                    }
                }
            }

            // only if we didn't find any competitor marker, try to find marks
            if (!foundAtLeastOne && onMarkClickListener != null && marks != null) {

                // finds the nearest mark in a radius
                double smallestDist = Double.MAX_VALUE;
                Mark nearestMark = null;
                double clickRadius = 80;
                for (Mark mark : marks) {
                    PointF markScreenLocation = mark.getScreenLocation();
                    if (mark.isVisible() && markScreenLocation != null) {
                        // Straight-line screen distance in pixels. Example: a tap at (100,100) and
                        // a mark at (130,140) are 50 px apart, which is inside the 80 px radius.
                        double dist = Math.sqrt(Math.pow(Math.abs(x - markScreenLocation.x), 2) + Math.pow(Math.abs(y - markScreenLocation.y), 2));

                        if (dist < clickRadius && dist < smallestDist) {
                            nearestMark = mark;
                            smallestDist = dist;
                        }
                    }
                }

                if (nearestMark != null) {
                    onMarkClickListener.onMarkClick(TracMapView.this, nearestMark);
                }
            }
            // true only when a competitor was hit. A mark click still returns false.
            return foundAtLeastOne;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Claiming every fling makes onInterceptTouchEvent report true for it.
            return true;
        }
    }
}
