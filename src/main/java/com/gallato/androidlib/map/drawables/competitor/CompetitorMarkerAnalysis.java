/*
 * Draws each competitor's GPS track for one leg and labels it with the leg time and the
 * competitor's name. The leg runs from the control passing made at the start mark to the next
 * passing in the list. The constructor builds a DrawHolder per marker, keeps those with valid
 * times and sorts them fastest first. drawOnCanvas walks the holders from slowest to fastest,
 * following each track through linked GPS positions and recording a label point. It then draws all
 * labels in a second pass. A nonzero selection count limits both passes to selected holders, and
 * average speed is computed once per holder on its first draw when enabled.
 */
package com.gallato.androidlib.map.drawables.competitor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.base.Convert;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.androidlib.map.drawables.DrawableComponent;
import com.gallato.androidlib.map.drawables.Mark;
import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.util.lib.api.image.IColor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class CompetitorMarkerAnalysis extends DrawableComponent {
	private static final int STROKE_WIDTH_DP = 6;
	private static final int TEXT_SIZE_DP = 18;
	private static final int TEXT_STROKE_WIDTH_DP = 1;
	protected static final int ALPHA = 192;
	// alpha below 255 means transparent.
	// Used for the segments drawn in discover mode

	private Paint paint = new Paint();
	private Paint textPaint = new Paint();
	/**
	 * When true, segments take the competitor's own colour at ALPHA instead of the subclass
	 * colour; starts false and only changes through toggleDiscoverEnabled.
	 */
	private boolean discoverEnabled;
	private boolean calculateAverageSpeed;

	/**
	 * Holds only holders that passed isValid, sorted by ascending leg time, so the index taken by
	 * every public getter refers to this order and not to the input list order.
	 */
	private ArrayList<DrawHolder> drawHolders;
	/**
	 * Reused for every label; drawText empties it before building each string.
	 */
	private StringBuilder textStringBuilder = new StringBuilder();

	public CompetitorMarkerAnalysis(List<CompetitorMarker> competitorMarkers, Mark startMark, boolean calculateAverageSpeed) {
		if (competitorMarkers == null)
			throw new InvalidParameterException("competitorMarkers is null");
		if (startMark == null)
			throw new InvalidParameterException("startMark is null");

		this.drawHolders = new ArrayList<>(competitorMarkers.size());
		for (CompetitorMarker cm : competitorMarkers) {
			DrawHolder dh = new DrawHolder(cm, startMark);
			// A holder whose start mark, result item, start passing, following passing or passing
			// times are missing keeps start and end at 0 and is dropped here.
			if (dh.isValid())
				this.drawHolders.add(dh);
		}
		// Ascending by leg time, so a 90000 ms leg sorts before a 120000 ms leg and the fastest
		// competitor ends up at index 0.
		Collections.sort(this.drawHolders, new Comparator<DrawHolder>() {
			@Override
			public int compare(DrawHolder o1, DrawHolder o2) {
				return (int) (o1.end - o1.start - (o2.end - o2.start));
			}
		});

		this.calculateAverageSpeed = calculateAverageSpeed;

		paint.setAntiAlias(true);
		// With DST_ATOP, pixels already on the canvas stay visible over a new line where both
		// cover, so tracks drawn earlier in the loop remain on top.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Convert.dpToPx(STROKE_WIDTH_DP));
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(Convert.dpToPx(TEXT_SIZE_DP));
		textPaint.setStrokeWidth(Convert.dpToPx(TEXT_STROKE_WIDTH_DP));
	}

	protected boolean isDiscoverEnabled() {
		return discoverEnabled;
	}

	public void toggleDiscoverEnabled() {
		this.discoverEnabled = !this.discoverEnabled;
	}

	public int getCompetitorMarkerCount() {
		return this.drawHolders.size();
	}

	public CompetitorMarker getCompetitorMarker(int index) throws IndexOutOfBoundsException {
		DrawHolder dh = this.drawHolders.get(index);
		return dh.competitorMarker;
	}

	public long getCompetitorMarkerLegTime(int index) throws IndexOutOfBoundsException {
		DrawHolder dh = this.drawHolders.get(index);
		return dh.end - dh.start;
	}

	public int getCompetitorMarkerTextColor(int index) throws IndexOutOfBoundsException {
		DrawHolder dh = this.drawHolders.get(index);
		IColor color = dh.competitorMarker.getCompetitor().getColor();
		if (color == null)
			return Color.BLACK;
		return Color.argb(255, color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Number of holders with selected set; while above zero, only selected holders are drawn and
	 * labelled.
	 */
	private int selectionCount = 0;

	public void setCompetitorMarkerSelected(int index, boolean selected) {
		// Returning on an unchanged value keeps selectionCount equal to the real number of
		// selected holders when the same state is set twice.
		if (selected == this.drawHolders.get(index).selected)
			return;

		if (selected)
			this.selectionCount++;
		else
			this.selectionCount--;

		this.drawHolders.get(index).selected = selected;
	}

	public boolean isCompetitorMarkerSelected(int index) {
		return this.drawHolders.get(index).selected;
	}

	@Override
	public void drawOnCanvas(Canvas canvas, long timestamp, boolean invalidateData, boolean courseLayingMode,
			TracProjection projection, CameraPosition cameraPosition) {
		final int size = this.drawHolders.size();
		if (size == 0) 
			return;
		
		// Walks from the slowest leg to the fastest.
		for (int index = size - 1; index >= 0; index--) {
			DrawHolder dh = this.drawHolders.get(index);
			
			if (this.selectionCount > 0 && !dh.selected)
				continue;
			
			long legTime = dh.end - dh.start;
			IGPSDataSet gpsData = dh.competitorMarker.getGpsData(); 
			if (gpsData == null)
				continue;

			// The position at the leg start time must be a GPSPos, because the walk below follows
			// its next links.
			IPosition position = gpsData.getPos(dh.start);
			if (!(position instanceof GPSPos))
				continue;

			GPSPos gpsPos = (GPSPos) position;
			// Cleared each frame so the label point follows the current projection.
			dh.textPoint = null;
			// Computed once and then kept; it places each label at a fraction of the leg equal to
			// its rank, e.g. size 4, index 2, start 0 and legTime 100000 give textTime 50000.
			if (dh.textTime == 0)
				dh.textTime = (long) (dh.start + (float) index / (float) size * legTime);
			long gpsTimestamp = gpsPos.getTimestamp();
			GPSPos gpsNext;

			if (this.calculateAverageSpeed && !dh.averageSpeedCalculated)
				dh.calculateAverageSpeed(gpsPos);

			// The test runs before advancing, so the segment that crosses dh.end is still drawn.
			while (gpsTimestamp <= dh.end) {
				// A connect-next link is preferred over the plain next position; the walk stops
				// when neither exists.
				gpsNext = gpsPos.getConnectNext();
				if (gpsNext == null) {
					gpsNext = gpsPos.getNext();
					if (gpsNext == null)
						break;
				}

				gpsTimestamp = gpsNext.getTimestamp();
				Point from = DrawHelper.getScreenLocation(projection, gpsPos.getLatitude(), gpsPos.getLongitude());
				Point to = DrawHelper.getScreenLocation(projection, gpsNext.getLatitude(), gpsNext.getLongitude());

				if (!this.discoverEnabled)
					paint.setColor(getDrawHolderSegmentColor(dh, gpsPos, gpsNext, index));
				else {
					int red, green, blue;
					IColor color = dh.competitorMarker.getCompetitor().getColor();
					// In discover mode, a competitor without a colour ends this holder's track at
					// this point.
					if (color == null)
						break;

					red = color.getRed();
					green = color.getGreen();
					blue = color.getBlue();

					paint.setARGB(ALPHA, red, green, blue);
				}

				canvas.drawLine(from.x, from.y, to.x, to.y, paint);
				// The label anchors at the start of the first segment whose end time reaches
				// textTime; if none does, no label is drawn.
				if (dh.textPoint == null && gpsTimestamp >= dh.textTime)
					dh.textPoint = from;

				gpsPos = gpsNext;
			}
		}

		// Labels are drawn after every track so no line covers them, fastest first.
		for (int index = 0; index < size; index++)
			drawText(canvas, index);
	}

	/**
	 * Supplies the segment colour when discover mode is off; drawHolderIndex is the position in
	 * the sorted list.
	 */
	protected abstract int getDrawHolderSegmentColor(DrawHolder dh, GPSPos pos, GPSPos nextPos, int drawHolderIndex);

	/**
	 * Returns the internal list itself, so changes made through it affect drawing and the index
	 * getters.
	 */
	protected ArrayList<DrawHolder> getDrawHolders() {
		return this.drawHolders;
	}

	private void drawText(Canvas canvas, int index) {
		DrawHolder dh = this.drawHolders.get(index);
		
		if (this.selectionCount > 0 && !dh.selected) 
			return;
		
		if (dh.textPoint == null) 
			return;
		
		// Converts milliseconds to seconds and wraps at one hour, e.g. 3725000 ms becomes 3725 s,
		// then 125 s, giving "02:05".
		long time = dh.end - dh.start;
		time /= 1000;
		time %= 3600;
		long minutes = time / 60;
		long seconds = time % 60;
		ICompetitor competitor = dh.competitorMarker.getCompetitor();
		// Competitors without a colour get no label, as getCompetitorMarkerTextColor would
		// otherwise fall back to black.
		if (competitor.getColor() == null) 
			return;
		
		this.textStringBuilder.setLength(0);
		if (minutes < 10) 
			this.textStringBuilder.append("0");
		
		this.textStringBuilder.append(minutes);
		this.textStringBuilder.append(":");
		if (seconds < 10) 
			this.textStringBuilder.append("0");
		
		this.textStringBuilder.append(seconds);
		this.textStringBuilder.append(" ");
		// Uses the short name if present, else first name plus optional last name; without a first
		// name no label is drawn.
		String shortName = competitor.getShortName();
		if (shortName != null)
			this.textStringBuilder.append(shortName);
		else {
			String firstName = competitor.getFirstName();
			if (firstName == null) 
				return;
			
			this.textStringBuilder.append(firstName);
			String lastName = competitor.getLastName();
			if (lastName != null) {
				this.textStringBuilder.append(" ");
				this.textStringBuilder.append(lastName);
			}
		}

		// Fills the text in the competitor colour, then strokes the same text in opaque black over
		// it as an outline.
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getCompetitorMarkerTextColor(index));
		canvas.drawText(this.textStringBuilder.toString(), dh.textPoint.x + 20, dh.textPoint.y, textPaint);
		
		textPaint.setARGB(255, 0, 0, 0);
		textPaint.setStyle(Paint.Style.STROKE);
		canvas.drawText(this.textStringBuilder.toString(), dh.textPoint.x + 20, dh.textPoint.y, textPaint);
	}

	public static class DrawHolder {
		/**
		 * The start passing is the first one whose geo position is the same object as the start
		 * mark's position (identity, not equality), and the end passing is the entry right after
		 * it.
		 */
		DrawHolder(CompetitorMarker cm, Mark startMark) {
			this.competitorMarker = cm;

			IPosition pos = startMark.getPosition();
			if (pos == null) 
				return;
			
			IResultItem resultItem = cm.getResultItem();
			if (resultItem == null) 
				return;
			
			List<IControlPassingData> passedControls = resultItem.getControlsPassed();
			if (passedControls == null) 
				return;

			IControlPassingData start = null;
			IControlPassingData end = null;

			for (IControlPassingData cp : passedControls) {
				if (start != null) {
					end = cp;
					break;
				}

				if (cp.getGeoPos() == pos) 
					start = cp;
			}

			if (start == null || end == null) 
				return;
			
			Date dateStart = start.getPassingTime();
			Date dateEnd = end.getPassingTime();
			if (dateStart == null || dateEnd == null) 
				return;
			
			this.start = dateStart.getTime();
			this.end = dateEnd.getTime();
		}

		final CompetitorMarker competitorMarker;
		public long start = 0;
		public long end = 0;
		/**
		 * Zero means the label time has not been computed yet.
		 */
		long textTime = 0;
		/**
		 * Screen point for the label, rebuilt every frame; null means no label.
		 */
		Point textPoint = null;
		boolean averageSpeedCalculated = false;
		public double averageSpeed = 0.0f;
		public double averageSpeedStandardDeviation = 0.0f;
		private boolean selected = false;

		boolean isValid() {
			return (this.start > 0 && this.end > this.start);
		}

		/**
		 * Mean and sample standard deviation of getSpeed over the positions from pos that have a
		 * timestamp not after end. For example, speeds 2, 4 and 6 give mean 4, squared deviations
		 * summing to 8, 8 / 2 = 4 and deviation 2.
		 */
		private void calculateAverageSpeed(GPSPos pos) {
			double sumSpeeds = 0.0f;
			ArrayList<Double> allSpeeds = new ArrayList<>();
			int count = 0;
			long gpsTimestamp = pos.getTimestamp();
			while (gpsTimestamp <= this.end) {
				double speed = pos.getSpeed();
				sumSpeeds += speed;
				allSpeeds.add(speed);
				count++;

				GPSPos gpsNext = pos.getConnectNext();
				if (gpsNext == null) {
					gpsNext = pos.getNext();
					if (gpsNext == null) 
						break;
				}
				pos = gpsNext;
				gpsTimestamp = pos.getTimestamp();
			}

			if (count > 0) {
				this.averageSpeed = sumSpeeds / count;

				// Divides by count minus one; with a single sample it divides by 1, giving a
				// deviation of 0.
				int effectiveCount = count > 1 ? count - 1 : count;
				double sumDiffsSquared = 0.0f;
				for (double speed : allSpeeds) {
					double diff = speed - this.averageSpeed;
					sumDiffsSquared += diff * diff;
				}
				this.averageSpeedStandardDeviation = Math.sqrt(sumDiffsSquared / effectiveCount);
			}
			// Set even when no sample was found, so the calculation is not repeated on later
			// frames.
			this.averageSpeedCalculated = true;
		}
	}
}
