/*
 * Draws a race mark on the map canvas as a filled circle with a ring, a gray halo sized from the
 * mark's range in meters, and its name below. Visibility follows the route: it is set on
 * construction and updated by notifyRouteChange. drawOnCanvas takes the position from the control
 * at the draw time, while drawMarkOfGate takes it from the control point's GPS data. Both go
 * through drawOnPosition, which colors the buoy by the age of that position or with the route
 * colors, and stores the position and screen point for getPosition and getScreenLocation.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.api.data.route.IMovingRouteChangeListener;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

import java.util.Date;
import java.util.List;

public class Buoy extends Mark implements IMovingRouteChangeListener {

    private final static float buoyRadiusDP = 4.0f;
    private final static float strokeWidthDPBuoy = 2.0f;
    private final static float textSizeDP = 12.5f;
    private final static float strokeWidthDP = 2;

    private final static int colorGreen = Color.argb(255, 5, 144, 69);
    private final static int colorYellow = Color.argb(255, 255, 234, 0);
    private final static int colorRed = Color.argb(255, 255, 0, 0);
    private final static int haloColor = Color.argb(20, 100, 100, 100);
    private final static int haloRingColor = Color.argb(80, 100, 100, 100);

    /**
     * Route colors, which setRoute overwrites with a red core and a white ring.
     */
    private int buoyCoreColor = Color.argb(255, 255, 0, 0);
    private int buoyRingColor = Color.argb(255, 210, 0, 0);

    private final Paint paintBuoyCore = createPaint();
    private final Paint paintBuoyRing = createPaint();
    private final Paint paintHaloFill = createPaint();
    private final Paint paintHaloRing = createPaint();
    private final Paint paintText = createPaint();

    private final String labelText;

    /**
     * Must be an IMovingControl for drawOnCanvas, which casts it.
     */
    private IControl movingMark;
    /**
     * Stays null when the buoy is built with the second constructor.
     */
    private IMovingControlPoint movingControlPoint;
    private float buoyRadiusPX;
    private float textSizePX;
    private float strokeWidthPX;

    private IPosition currentPosition;
    private PointF currentScreenLocation;
    /**
     * Halo radius of the latest draw, which drawText also uses to place the label below the halo.
     */
    private float haloRadiusPX;

    /**
     * Range of the mark in meters, used as the halo radius.
     */
    private final float haloRadiusM;
    private boolean visible;

    /**
     * constructor for a buoy that is drawn at the GPS position of a control point
     *
     * @param control     marks that the buoy represents
     * @param controlPoint control point whose GPS data gives the buoy position
     * @param name        label of the buoy
     * @param range       range of the mark in m
     */
    public Buoy(IControl control, IMovingControlPoint controlPoint, String name, float range) {
        movingMark = control;
        movingControlPoint = controlPoint;
        haloRadiusM = range;
        labelText = name;
        init();
    }

    /**
     * constructor for a buoy that is drawn at the position of the control itself
     *
     * @param control      Control to check for route visibility.
     * @param range        range of the mark in m
     * @param visible      initial visibility state - will be overwritten by route information
     */
    public Buoy(IControl control, float range, boolean visible) {
        movingMark = control;
        haloRadiusM = range;
        this.labelText = control.getShortName();
        this.visible = visible;
        init();
    }


    private void init() {
        // setRoute runs before the paints are set up, so the paints start with the colors it
        // picks. It throws NullPointerException when no current route list is available, which
        // aborts construction.
        setRoute();
        buoyRadiusPX = Convert.dpToPx(buoyRadiusDP);
        textSizePX = Convert.dpToPx(textSizeDP);
        strokeWidthPX = Convert.dpToPx(strokeWidthDP);

        paintBuoyCore.setColor(buoyCoreColor);
        paintBuoyCore.setAntiAlias(false);
        paintBuoyRing.setColor(buoyRingColor);
        paintBuoyRing.setStrokeWidth(Convert.dpToPx(strokeWidthDPBuoy));
        paintBuoyRing.setStyle(Paint.Style.STROKE);

        paintText.setColor(haloRingColor);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setTextSize(textSizePX);

        paintHaloFill.setColor(haloColor);
        paintHaloFill.setAntiAlias(false);
        paintHaloRing.setColor(haloRingColor);
        paintHaloRing.setStrokeWidth(strokeWidthPX);
        paintHaloRing.setStyle(Paint.Style.STROKE);
    }


    @Override
    public IPosition getPosition() {
        return currentPosition;
    }


    @Override
    public PointF getScreenLocation() {
        return currentScreenLocation;
    }


    /**
     * Can also be called from outside to re-read visibility from the current route. The colors it
     * sets reach the paints only through init or a draw that is not age-based.
     */
    public void setRoute() {
        List<IMovingControl> marksAndGates = ApiHelper.getBuoysAndGates().getCurrentRoute(null);
        if (marksAndGates == null)
            throw new NullPointerException("marksAndGates");

        buoyCoreColor = colorRed;
        buoyRingColor = Color.WHITE;
        visible = ApiHelper.isMarkInRoute(movingMark);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }


    float getStrokeWidth() {
        return strokeWidthPX;
    }


    /**
     * Returns the ring color chosen by setRoute, not any age-based color a draw may have put on
     * the paint.
     */
    public int getColor() {
        return buoyRingColor;
    }


    @Override
    public void drawOnCanvas(Canvas canvas, long timestamp, boolean invalidateData, boolean courseLayingMode, TracProjection projection, CameraPosition camera) {
        if (canvas == null || projection == null || camera == null)
            return;
        if (!visible)
            return;
        // Throws ClassCastException when the control given to the constructor is not an
        // IMovingControl.
        IMovingControl markWithPosition = (IMovingControl) movingMark;
        // The position is looked up for the control at the given time, not from movingControlPoint.
        currentPosition = markWithPosition.getPosition(new Date(timestamp));
        // The courseLayingMode flag is passed as ageBased, so in course laying mode the buoy is
        // colored by the age of its position.
        drawOnPosition(canvas, timestamp, currentPosition, projection, courseLayingMode, camera);
    }


    @Override
    public void destroy() {
        // Drops the references, so afterwards getPosition and getScreenLocation return null.
        movingMark = null;
        movingControlPoint = null;
        currentPosition = null;
        currentScreenLocation = null;
    }


    /**
     * Needs the control point set by the first constructor, because movingControlPoint is null
     * otherwise. The position found is also kept in currentPosition.
     */
    PointF drawMarkOfGate(Canvas canvas, long timestamp, TracProjection projection, boolean ageBased, CameraPosition camera) {
        if (canvas == null || projection == null || camera == null)
            return null;
        currentPosition = ApiHelper.getCurrentPosition(movingControlPoint.getGPSDataSet(), timestamp, false);
        // Returns null and draws nothing when no position is found for the timestamp.
        return drawOnPosition(canvas, timestamp, currentPosition, projection, ageBased, camera);
    }


    private PointF drawOnPosition(Canvas canvas, long timestamp, IPosition currentPosition, TracProjection projection, boolean ageBased, CameraPosition camera) {
        if (canvas == null || currentPosition == null || projection == null || camera == null)
            return null;
        // The paints are shared by every draw, so each call sets both colors again; otherwise a
        // previous age color would carry over.
        if (ageBased) {
            // adapt color according to age
            long age = (timestamp - currentPosition.getTimestamp()) / 1000;
            if (age < 30) {
                paintBuoyCore.setColor(colorGreen);
                paintBuoyRing.setColor(colorGreen);
            } else if (age < 90) {
                paintBuoyCore.setColor(colorYellow);
                paintBuoyRing.setColor(colorYellow);
            } else {
                paintBuoyCore.setColor(colorRed);
                paintBuoyRing.setColor(colorRed);
            }
        } else {
            paintBuoyCore.setColor(buoyCoreColor);
            paintBuoyRing.setColor(buoyRingColor);
        }
        currentScreenLocation = new PointF(DrawHelper.getScreenLocation(projection, currentPosition.getLatitude(), currentPosition.getLongitude()));
        // The halo is rescaled from meters on every draw because the meters-to-dp factor depends
        // on camera.zoom.
        haloRadiusPX = Convert.dpToPx(DrawHelper.calculateMtoDP(camera.zoom, haloRadiusM));
        // The halo is drawn first so the buoy and label paint over it.
        drawHalo(canvas, currentScreenLocation, haloRadiusPX);
        drawBuoy(canvas, currentScreenLocation);
        drawText(canvas, currentScreenLocation);
        return currentScreenLocation;
    }


    private void drawBuoy(Canvas canvas, PointF currentLocation) {
        // draw buoy
        canvas.drawCircle(currentLocation.x, currentLocation.y, buoyRadiusPX, paintBuoyCore);
        canvas.drawCircle(currentLocation.x, currentLocation.y, buoyRadiusPX, paintBuoyRing);
    }


    private void drawHalo(Canvas canvas, PointF currentLocation, float range) {
        // draw halo
        canvas.drawCircle(currentLocation.x, currentLocation.y, range, paintHaloFill);
        // When the halo would be hidden under the buoy, its ring is drawn at the buoy radius plus
        // the stroke width so an outline still shows. The fill is drawn at the given radius either
        // way.
        if (range > buoyRadiusPX)
            canvas.drawCircle(currentLocation.x, currentLocation.y, range, paintHaloRing);
        else
            canvas.drawCircle(currentLocation.x, currentLocation.y, buoyRadiusPX + strokeWidthPX, paintHaloRing);
    }


    private void drawText(Canvas canvas, PointF currentLocation) {
        // draw text
        canvas.drawText(labelText, currentLocation.x, currentLocation.y + haloRadiusPX + textSizePX, paintText);
    }


    @Override
    public void notifyRouteChange(IMovingRoute route) {
        // Uses the route passed with the notification rather than the current route that setRoute
        // reads.
        visible = ApiHelper.isMarkInRoute(route, movingMark);
    }


}
