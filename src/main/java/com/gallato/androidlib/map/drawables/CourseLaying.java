/*
 * In course laying mode, draws each leg of the default race route as a colored line with a label,
 * plus a box with the summed leg length in the bottom-right corner of the map view. Legs are
 * walked in order, and a counter over the non-null legs picks both the palette color and the leg
 * name. The name is built from the marks at that index and the next one in the current route from
 * ApiHelper. Each label is four measured text pieces placed side by side: name, absolute angle,
 * relative angle in orange, and length.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.model.lib.api.route.IControl;

import java.util.Collection;
import java.util.List;

public class CourseLaying extends DrawableComponent {


	// ========================================================================
	// Constants and Enums 
	// ========================================================================
	
	private final static String CLASS_NAME = CourseLaying.class.getSimpleName();
	// leg line
	private final static float STROKE_WIDTH_DP = 2.0f;

    /**
     * A color is picked with the index modulo the array length, so the 13th leg reuses the first
     * color.
     */
    private static final int[] LEG_COLORS = {
			                                      Color.argb(0xFF, 0x9d, 0x14, 0x26),// # 9d1426
			                                      Color.argb(0xFF, 0x9f, 0x00, 0x5d),// # 9f005d
			                                      Color.argb(0xFF, 0x5a, 0x0d, 0x5f),// # 5a0d5f
			                                      Color.argb(0xFF, 0x38, 0x13, 0x61),// # 381361
			                                      Color.argb(0xFF, 0x11, 0x26, 0x65),// # 112665
			                                      Color.argb(0xFF, 0x00, 0x66, 0x72),// # 006672
			                                      Color.argb(0xFF, 0x00, 0x67, 0x32),// # 006732
			                                      Color.argb(0xFF, 0x55, 0x82, 0x3d),// # 55823d
			                                      Color.argb(0xFF, 0xbb, 0xae, 0x00),// # bbae00
			                                      Color.argb(0xFF, 0xb2, 0x83, 0x0d),// # b2830d
			                                      Color.argb(0xFF, 0xb1, 0x5d, 0x17),// # b15d17
			                                      Color.argb(0xFF, 0x9f, 0x30, 0x14),// # 9f3014
    };

	//leg labels
    private static final int textSizeLegLabelDP = 20;
    private static final int paddingLegLabelDP = 7;
    private static final int textSizeTotalLabelDP = 20;
    private static final int strokeWidthTotalLabelDP = 2;
    private static final int paddingTotalLabelDP = 12;
	 

	
	// ========================================================================
	// Fields 
	// ========================================================================

	// leg
    private final Paint paintLine = createPaint(); 
	// leg label
    private final Paint paintLegLabelText = createPaint();
    private final Paint paintLegLabelBackground = createPaint();
	/**
	 * A copy of the leg text paint taken after its size is set, so it differs only in color; it
	 * draws the relative angle.
	 */
	private final Paint paintLegLabelOrangeText;
    private int textSizeLegLabelPX;
    private int paddingLegLabelPX;
	// total label
	private final Paint paintTotalLabelText = createPaint();
	private final Paint paintTotalLabelBackground = createPaint();
	/**
	 * Border paint shared by the total box and the leg labels. Each leg label sets it to the leg
	 * color, so the total box resets it before drawing.
	 */
	private final Paint paintTotalLabelStroke = createPaint();
    private int strokeWidthTotalLabelPX;
    private int paddingTotalLabelPX;
    private int textSizeTotalLabelPX;

	
	// ========================================================================
	// Constructors
	// ========================================================================

    public CourseLaying() {
	// Leg lines are stroked, and their color is set per leg in drawLegSection.
	paintLine.setStrokeWidth(Convert.dpToPx(STROKE_WIDTH_DP));
	paintLine.setStyle(Paint.Style.STROKE); 

	// paint text elements
	strokeWidthTotalLabelPX = Convert.dpToPx(strokeWidthTotalLabelDP);
	paddingTotalLabelPX = Convert.dpToPx(paddingTotalLabelDP);
	textSizeTotalLabelPX = Convert.dpToPx(textSizeTotalLabelDP);
	paddingLegLabelPX = Convert.dpToPx(paddingLegLabelDP);
	textSizeLegLabelPX = Convert.dpToPx(textSizeLegLabelDP);

	//leg total label
	Paint totalLabelStrokePaint = createPaint();
	totalLabelStrokePaint.setARGB(255, 251, 247, 188);
	totalLabelStrokePaint.setStrokeWidth(Convert.dpToPx(strokeWidthTotalLabelDP));
	totalLabelStrokePaint.setStyle(Paint.Style.STROKE);
	paintTotalLabelText.setARGB(255, 251, 247, 188);
	paintTotalLabelText.setTextSize(textSizeTotalLabelPX);
	paintTotalLabelText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	paintTotalLabelBackground.setARGB(255, 119, 164, 210);
	paintTotalLabelBackground.setStyle(Paint.Style.FILL);
	paintTotalLabelStroke.setStrokeWidth(strokeWidthTotalLabelPX);
	paintTotalLabelStroke.setStyle(Paint.Style.STROKE);

	// leg section label
	paintLegLabelText.setARGB(255, 250, 237, 91);
	paintLegLabelText.setTextSize(textSizeLegLabelPX);
	paintLegLabelBackground.setARGB(180, 119, 164, 210);

	paintLegLabelBackground.setStyle(Paint.Style.FILL);
	// create second text paint with different color (orange instead of yellow):
	paintLegLabelOrangeText = new Paint(paintLegLabelText);
	paintLegLabelOrangeText.setARGB(255, 229, 110, 38);
    }

    @Override
    public void drawOnCanvas(Canvas canvas, long timestamp, 
			     boolean invalidateData,boolean courseLayingMode,
			     TracProjection projection, CameraPosition camera) {
	// Drawing happens only when courseLayingMode is set.
	if (!courseLayingMode)
	    return;
	Collection<? extends ILeg> legs = App.getEventData().getRaceData().getDefaultRoute().getLegs();

	// Without a leg collection nothing is drawn, not even the total box.
	if (legs == null) {
	    Log.w(CLASS_NAME, "No leg data for course laying mode");
	    return;
	}

	// Counts only non-null legs, so a null leg shifts neither the palette nor the names taken from
	// the route.
	int index = 0;
	double totalLength = 0;

	for (ILeg leg : legs) {
	    if (leg == null)
		continue; // filter null-legs
	    drawLegSection(canvas, projection, leg, LEG_COLORS[index % LEG_COLORS.length], index);
	    // Lengths are added even for legs whose endpoints are missing, which drawLegSection
	    // therefore does not draw.
	    totalLength += leg.getLength();
	    index++;
	}
	drawTotalLegsLength(canvas, totalLength);
    }

	/**
	 * draws the total length of the race as a label on the right bottom corner of the screen.
	 * @param canvas The canvas to draw on.
	 * @param totalLength The total length of all (relevant) legs.
	 */
    private void drawTotalLegsLength(Canvas canvas, double totalLength) {
	// Undoes the leg color that drawLegSection left on this shared paint; without it the total box
	// border would take the last leg's color.
	paintTotalLabelStroke.setARGB(255, 251, 247, 188);
	// The resource format string receives the summed length as a double.
	String totalLabel = getResources(false).getString(R.string.course_layout_total_format, totalLength);
	int width = Math.round(paintTotalLabelText.measureText(totalLabel));
	// The box is anchored at the bottom-right of the map view: text width plus two paddings wide,
	// and text size plus two paddings high. Example: a 1080x1920 view, 200 px of text, a 40 px
	// text size and 24 px padding give left 832 and top 1832.
	Rect rec = new Rect(DrawHelper.mapViewWidth - width - 2 * paddingTotalLabelPX,
			DrawHelper.mapViewHeight - textSizeTotalLabelPX - 2 * paddingTotalLabelPX,
						DrawHelper.mapViewWidth, DrawHelper.mapViewHeight); // bottomRight
	// Fill and border are inset by the stroke width so the stroke, which is centered on the edge,
	// stays inside the view.
	canvas.drawRect(rec.left + strokeWidthTotalLabelPX, rec.top + strokeWidthTotalLabelPX, rec.right - strokeWidthTotalLabelPX, rec.bottom - strokeWidthTotalLabelPX, paintTotalLabelBackground);
	canvas.drawRect(rec.left + strokeWidthTotalLabelPX, rec.top + strokeWidthTotalLabelPX, rec.right - strokeWidthTotalLabelPX, rec.bottom - strokeWidthTotalLabelPX, paintTotalLabelStroke);
	// The baseline is one padding plus one text size below the box top, so the text sits between
	// the two paddings.
	canvas.drawText(totalLabel, rec.left + paddingTotalLabelPX, rec
					.top + paddingTotalLabelPX + textSizeTotalLabelPX,
					paintTotalLabelText);
    }


    private void drawLegSection(Canvas canvas, TracProjection projection, ILeg leg, int color, int legIndex){
	// A leg with a missing endpoint gets neither a line nor a label.
	if (leg == null || leg.getPosition1() == null || leg.getPosition2() == null)
	    return;

	Point p1 = DrawHelper.getScreenLocation(projection, leg.getPosition1().getLatitude(), leg.getPosition1().getLongitude());
	Point p2 = DrawHelper.getScreenLocation(projection, leg.getPosition2().getLatitude(), leg.getPosition2().getLongitude());

	paintLine.setColor(color);
	canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paintLine);

	String legName = getLegName(legIndex);	
	// A trailing space separates a found name from the angle, and a missing name becomes an empty
	// piece of zero width.
	if (legName == null) legName = ""; else legName += " ";

	String _angle = getResources(false).getString(R.string.course_layout_leg_label_absolute_format, leg.getAbsoluteAngle());
	String _relAngle = getResources(false).getString(R.string.course_layout_leg_label_relative_format, leg.getRelativeAngle());
	String _length = getResources(false).getString(R.string.course_layout_leg_label_distance_format, leg.getLength());

	int legNameWidth = Math.round(paintLegLabelText.measureText(legName));
	int angleWidth = Math.round(paintLegLabelText.measureText(_angle));
	int relAngleWidth = Math.round(paintLegLabelOrangeText.measureText(_relAngle));
	int lengthWidth = Math.round(paintLegLabelText.measureText(_length));
		
	// Each piece starts where the previous one ends: the offsets are running sums of the measured
	// widths, and labelWidth is the whole row. Example: widths 40, 60, 50 and 70 put the relative
	// angle at 100 and the length at 150, for a width of 220.
	int relAngleOffset = legNameWidth + angleWidth;
	int lengthOffset = relAngleOffset + relAngleWidth;

	int labelWidth = lengthOffset + lengthWidth; 

	Point legCenter = calculateLabelCenterPoint(p1, p2);
	// calculateLabelCenterPoint returns null only for a zero-distance leg, and the midpoint then
	// is that same point.
	if (legCenter == null)
	    legCenter = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

	// The label row is centered horizontally on the anchor point, and the box extends half a text
	// size plus the padding above and below it.
	Point left = new Point(legCenter.x - labelWidth / 2, legCenter.y);
	// label background and border:
	canvas.drawRect(left.x - paddingLegLabelPX, left.y - textSizeLegLabelPX / 2 - paddingLegLabelPX, left.x
				+ labelWidth + paddingLegLabelPX, left.y + textSizeLegLabelPX / 2 + paddingLegLabelPX, 
				paintLegLabelBackground);
	// The border takes the leg's line color.
	paintTotalLabelStroke.setColor(color);
	canvas.drawRect(left.x - paddingLegLabelPX, left.y - textSizeLegLabelPX / 2 - paddingLegLabelPX, left.x
				+ labelWidth + paddingLegLabelPX, left.y + textSizeLegLabelPX / 2 + paddingLegLabelPX,
				paintTotalLabelStroke);
	// Baselines are half a text size below the anchor, which centers the text vertically in the
	// box.
	canvas.drawText(legName, left.x, left.y + textSizeLegLabelPX / 2, paintLegLabelText);
	canvas.drawText(_angle, left.x + legNameWidth, left.y + textSizeLegLabelPX / 2,
				paintLegLabelText);
	canvas.drawText(_relAngle, left.x + relAngleOffset, left.y + textSizeLegLabelPX / 2,
				paintLegLabelOrangeText);
	canvas.drawText(_length, left.x + lengthOffset, left.y + textSizeLegLabelPX / 2, paintLegLabelText);
    }

	/**
	 * Calculates the label name of a leg based on the marks to the left and the right of it.
	 * @param legIndex The index of the leg. (index 0 = leg between the first mark and the second)
	 * @return the leg name, or null if there is no mark at the index
	 */
    private String getLegName(int legIndex) {

	IMovingRoute buoysAndGates = ApiHelper.getBuoysAndGates();
	List<IMovingControl> currentRoute = buoysAndGates.getCurrentRoute(null);
	if (legIndex > currentRoute.size() - 1) return null;

	IControl from = currentRoute.get(legIndex);
	IControl to = null;
	// The last mark has no successor, so its leg is named by that mark alone. Example: route S, 1,
	// 2 gives "S-1" for index 0, "1-2" for index 1 and "2" for index 2.
	if (legIndex + 1 <= currentRoute.size() - 1)
	    to = currentRoute.get(legIndex + 1);

	String fromName = from != null ? from.getShortName() : "";
	String toName = to != null ? to.getShortName() : "";
			
	// The dash appears only when both marks exist.
	return String.format("%s%s%s", fromName, from!=null && to!=null ? "-" : "", toName);
    }

    private Point calculateLabelCenterPoint(Point srcPoint, Point destPoint) {
	double deltaX, deltaY, length, newX, newY;

	deltaX = destPoint.x - srcPoint.x;
	deltaY = destPoint.y - srcPoint.y;
	length = DrawHelper.calculateDistance(srcPoint, destPoint);

	// Guards the division by the distance.
	if (length == 0) return null;

	// deltaX / length * (length / 3) equals deltaX / 3, so the point lies a third of the way from
	// the source to the destination, and the int cast truncates toward zero. Example: (0,0) to
	// (90,31) gives (30,10).
	newX = srcPoint.x + deltaX / length * (length / 3);
	newY = srcPoint.y + deltaY / length * (length / 3);

	return new Point((int) newX, (int) newY);
    }

    @Override
    public void destroy() {
    }


}
