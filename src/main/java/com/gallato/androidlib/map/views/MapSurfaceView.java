/*
 * Draws registered map overlay components onto a transparent surface stacked over the map. The UI
 * thread registers components, pushes the map's camera and visible region, and calls refresh. A
 * private drawing thread waits for those refresh calls, or for an optional timeout, and then
 * redraws every component in list order. The camera and region are guarded by their own lock so
 * each frame sees a matching pair. The thread is started when the surface is created. It is
 * stopped and joined when the surface is destroyed, and the component list is then emptied.
 */
package com.gallato.androidlib.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.androidlib.map.drawables.DrawableComponent;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String CLASS_NAME = MapSurfaceView.class.getSimpleName();

    // the number of timing readings to keep
    private final int MAX_SIZE = 100;
    /**
     * Nanoseconds per second, used to turn System.nanoTime differences into seconds.
     */
    private final double NANOS = 1000000000.0;

    private SurfaceHolder surfaceHolder;
    private DrawingThread drawingThread;
    /**
     * Copy-on-write lets the drawing thread iterate while the UI thread registers or removes
     * components. List order is drawing order, so later entries paint over earlier ones.
     */
    private final CopyOnWriteArrayList<DrawableComponent> drawableComponents = new CopyOnWriteArrayList<>();
    /**
     * Guards visibleRegion and mMapCameraPosition together, so the drawing thread never pairs a
     * new camera with an old region.
     */
    private final Object lockProjection = new Object();
    private final TracProjection tracProjection = new TracProjection();
    private VisibleRegion visibleRegion;
    private CameraPosition mMapCameraPosition;
    private boolean courseLayingMode = false;
    /**
     * Zero makes the drawing thread wait with no timeout, so it redraws only when refresh is
     * called.
     */
    private long drawingWaitTimeout = 0;
    private ApiTimer timer;

    public MapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stacks this surface above the map's own surface. With the transparent pixel format set
        // below, cleared pixels let the map show through.
        setZOrderMediaOverlay(true);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    // This is to calculate FPS //

    LinkedList<Long> times = new LinkedList<Long>() {
        {
            // Seeded with the construction time so the first fps() call has an entry to measure
            // from; getFirst would throw on an empty list.
            add(System.nanoTime());
        }
    };

    public void registerDrawableComponents(Collection<DrawableComponent> drawableComponentsCollection) {

        if (drawableComponentsCollection != null) {
            // Components already in the list are skipped, so registering the same component twice
            // keeps a single entry.
            drawableComponents.addAllAbsent(drawableComponentsCollection);
        }
    }

    public void registerDrawableComponents(DrawableComponent... drawableComponentsArr) {

        if (drawableComponentsArr != null) {
            registerDrawableComponents(Arrays.asList(drawableComponentsArr));
        }
    }

    /**
     * Inserting at the selected component's index places the new one before it, so it is drawn
     * first and ends up beneath it. If selectedComponent is null or not registered, the component
     * is appended and drawn on top.
     */
    public void registerDrawableComponentBelow(DrawableComponent component, DrawableComponent selectedComponent) {

        if (component != null) {

            int i = -1;

            if(drawableComponents.size() > 0 && selectedComponent != null) {
              i = drawableComponents.indexOf(selectedComponent);
            }

            if (i > -1) {
                drawableComponents.add(i, component);
            } else {
                drawableComponents.add(component);
            }
        }
    }

    public int registeredDrawableComponentsCount() {
        return drawableComponents.size();
    }

    public void unregisterDrawableComponent(DrawableComponent drawableComponent) {
        if (drawableComponent != null) {
            drawableComponents.remove(drawableComponent);
        }
    }

    /**
     * Matches are collected first and then removed in one removeAll call, instead of changing the
     * list once per match.
     */
    public void unregisterAllCompetitorMarkerAnalysis() {
        List<DrawableComponent> competitorAnalysisDrawableComponents = new ArrayList<>();

        for (DrawableComponent drwableComp : drawableComponents) {
            if (drwableComp instanceof CompetitorMarkerAnalysis) {
                competitorAnalysisDrawableComponents.add(drwableComp);
            }
        }

        drawableComponents.removeAll(competitorAnalysisDrawableComponents);
    }

    public void setCourseLayingMode(boolean courseLayingMode) {
        this.courseLayingMode = courseLayingMode;
    }

    public boolean getCourseLayingMode() {
        return courseLayingMode;
    }

    /**
     * @param drawingWaitTimeout Idle loop waiting period time in milliseconds until the drawing is rendered again
     */
    public void setDrawingWaitTimeout(long drawingWaitTimeout) {
      // Negative values become 0, so, for example, -5 means "wait until the next refresh" rather
      // than failing inside Object.wait.
      if (drawingWaitTimeout >= 0) {
        this.drawingWaitTimeout = drawingWaitTimeout;
      } else {
        this.drawingWaitTimeout = 0;
      }
    }

    public void setTimer(ApiTimer timer){
        this.timer = timer;
    }

    /**
     * Only wakes the drawing thread, and the actual draw happens there. Calls made before the
     * surface exists only log a warning.
     */
    public void refresh(boolean invalidateData) {

        if (drawingThread != null) {
            drawingThread.invoke(invalidateData);
        } else {
            Log.w(CLASS_NAME, "Unable to refresh surface view, because the drawing thread has not started yet.");
        }
    }

    /**
     * Runs on the drawing thread. The Error thrown for an invalid surface is not caught by the
     * catch below, so it propagates out and ends the thread.
     */
    private void lockCanvasAndDraw(boolean invalidateData) {

        fps();

        if (!surfaceHolder.getSurface().isValid()) {
            throw new Error("Surface holder does not hold a valid surface to draw onto");
        }

        if(timer == null){
            Log.w(CLASS_NAME, "lockCanvasAndDraw(): timer is null. Skipping draw.");
            return;
        }

        Canvas canvas = null;

        try {
            // lockCanvas can return null. drawComponents returns at once on a null canvas, and the
            // finally block only unlocks a canvas that was actually locked.
            canvas = surfaceHolder.lockCanvas();

            drawComponents(canvas, timer.getCurrentTime(), invalidateData);

        } catch (Exception ex) {
            // A component that throws is logged here, which keeps the drawing loop alive. A locked
            // canvas is still posted in the finally block.
            Log.w(CLASS_NAME, "Exception occured when locking on the canvas and drawing the components.", ex);
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Rate over the stored window: the span from the oldest reading to now, divided into the
     * number of readings. Example: 100 readings spanning 2 seconds gives 50 frames per second. The
     * window is capped at MAX_SIZE by dropping the oldest reading.
     */
    private double fps() {
        long lastTime = System.nanoTime();
        double fps = 0.0;

        // Get the difference
        double difference = (lastTime - times.getFirst()) / NANOS;

        times.addLast(lastTime);
        int size = times.size();
        if (size > MAX_SIZE) {
            times.removeFirst();
        }

        // Update the FPS
        if (difference > 0) {
            fps = (times.size() / difference);
        }

        return fps;
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
        Log.d(CLASS_NAME, "Surface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        Log.e(CLASS_NAME, "Surface created");

        // stop() joins the old thread, so two threads never draw on the same surface.
        if (drawingThread != null) {
            drawingThread.stop();
        }

        // true makes the new thread draw one frame with invalidated data before it starts waiting.
        drawingThread = new DrawingThread(true);
        drawingThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.i(CLASS_NAME, "Surface destroyed");

        // The join in stop() guarantees no draw touches the surface after this callback returns.
        // Components must be registered again once a new surface is created.
        if (drawingThread != null) {
            drawingThread.stop();
        }

        drawableComponents.clear();
    }

    /**
     * mapProjection must be non-null. The visible region is read from it immediately, so later
     * changes to the projection do not affect the stored pair.
     */
    public void setMapProjectionCameraPosition(Projection mapProjection, CameraPosition mapCameraPosition) {
        synchronized (lockProjection) {
            this.visibleRegion = mapProjection.getVisibleRegion();
            this.mMapCameraPosition = mapCameraPosition;
        }
    }

    private void drawComponents(Canvas canvas, long timestamp, boolean invalidateData) {

        if (canvas == null) {
            return;
        }

        // clears the canvas from previous draw
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        CameraPosition cameraPosition;
        VisibleRegion region;
        // Both values are copied inside the lock, and the rest of the frame uses the copies.
        synchronized (lockProjection) {
            cameraPosition = mMapCameraPosition;
            region = visibleRegion;
        }

        // Until a camera position has been pushed, frames stay cleared and empty.
        if (tracProjection == null || cameraPosition == null) {
            return;
        }

        tracProjection.setProjection(region, cameraPosition.bearing);

        for (DrawableComponent drawableComponent : drawableComponents) {
            // Competitor managers are re-sorted before each frame, so their own drawing order
            // follows the current ranking and selection.
            if (drawableComponent instanceof CompetitorMarkerManager){
                ((CompetitorMarkerManager)drawableComponent).sortCompetitorsByRankAndSelection();
            }
            drawableComponent.drawOnCanvas(canvas, timestamp, invalidateData, courseLayingMode, tracProjection, cameraPosition);
        }
    }

    /**
     * Wraps one Java thread and a small handshake object. invoke() records a request and notifies,
     * and the loop in the runnable waits for it, clears it and draws.
     */
    private final class DrawingThread {

        private final boolean drawOnThreadStart;
        private final LockHolder lock = new LockHolder();
        private Thread thread;
        private Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Log.i(CLASS_NAME, "Drawing thread is running.");

                if (drawOnThreadStart) {
                    lockCanvasAndDraw(true);
                }

                // If an interrupt arrives during a draw, it is caught either by this check or by
                // wait() throwing on the next pass.
                while (!Thread.currentThread().isInterrupted()) {

                    boolean invalidateData = false;

                    synchronized (lock) {
                        try {
                          // An invoke() made while the thread was drawing is drawn at once.
                          if (!lock.invoked) {
                            // With a positive timeout the thread also redraws when the wait
                            // expires, for example every 40 ms when idle for a value of 40. Such a
                            // redraw reuses the last invalidateData value, because that value is
                            // not reset in this loop.
                            lock.wait(drawingWaitTimeout, 0);
                          }
                          // Clears the pending request so the next pass waits again, unless
                          // another invoke() arrives during the draw.
                          lock.invoked = false;
                        } catch (InterruptedException ex) {
                            Log.i(CLASS_NAME, "Drawing thread has been interrupted and will exit.");
                            return;
                        }

                        invalidateData = lock.invalidateData;
                    }

                    lockCanvasAndDraw(invalidateData);
                }
            }
        };

        DrawingThread(boolean drawOnThreadStart) {
            this.drawOnThreadStart = drawOnThreadStart;
        }

        public void start() {

            // A previous thread is only interrupted here, not joined; stop() is the method that
            // waits for it to finish.
            if (thread != null) {
                thread.interrupt();
            }

            thread = new Thread(runnable, CLASS_NAME + "." + DrawingThread.class.getSimpleName());
            thread.setDaemon(false);
            thread.start();
        }

        /**
         * Interrupts the thread and waits until it has finished its current draw, so nothing
         * draws on the surface or with its components after this returns.
         */
        void stop() {

            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the caller's interrupt flag that join() cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            }
        }

        void invoke(boolean invalidateData) {
            synchronized (lock) {
                // Keeps a pending invalidation that has not been drawn yet. Example: invoke(true)
                // then invoke(false) before the thread wakes leaves true. Once the thread has
                // consumed the request, invoke(false) sets false again.
                lock.invalidateData = (lock.invoked && lock.invalidateData) || invalidateData;
                lock.invoked = true;
                // The drawing thread is the only waiter on this lock, so notify is enough to wake
                // it.
                lock.notify();
            }
        }

        private final class LockHolder {
            boolean invalidateData;
            boolean invoked;
        }
    }
}
