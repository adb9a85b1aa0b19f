/*
 * Collects a competitor's recent fixes and turns them into line segments for drawing a tail.
 * getPoints walks back from the current fix within the timeout window and returns the points
 * newest first. calculateScreenPositions projects that list into segment coordinates. isVisible
 * lets the owning marker skip the trail entirely.
 */
package com.gallato.androidlib.map.drawables.competitor;

import android.graphics.Point;

import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;
import com.gallato.model.lib.api.data.IPosition;

import java.util.ArrayList;
import java.util.List;

public class Trail {
	
	private boolean enabled = true;
	private CompetitorMarker competitorMarker;
	/**
	 * Trail window in milliseconds; setTimeout clamps negative values to 0.
	 */
	private long timeout = 60 * 1000;
	
	Trail(CompetitorMarker competitorMarker) {
		this.competitorMarker = competitorMarker;
	}
	
	private boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return isEnabled() && (competitorMarker.isFollowMode() || competitorMarker.isVisible());
	}
	
	public void setTimeout(long timeout) {
		this.timeout = Math.max(0, timeout);
	}

	/**
	 * Writes each consecutive pair as x1,y1,x2,y2, the layout Canvas.drawLines takes: three points
	 * give eight floats, two segments, and fewer than two points give an empty array.
	 */
	public float[] calculateScreenPositions(List<GPSPos> points, TracProjection projection) {
		Point p1 = null;
		Point p2 = null;
		float[] positions;
		if(points.size() > 0) {
			positions = new float[(points.size() - 1) * 4];
		}
		else {
			positions = new float[0];
		}
		int idx = 0;
		
		if (points.size() <= 1) {
			return positions;
		}

		for (int i = 0; i < points.size(); i++) {
			IPosition position = points.get(i);
			if (i == 0) {
				p1 = DrawHelper.getScreenLocation(projection, position.getLatitude(), position.getLongitude());
				continue;
			}
			if (p1 != null) {
				p2 = DrawHelper.getScreenLocation(projection, position.getLatitude(), position.getLongitude());
				positions[idx++] = p1.x;
				positions[idx++] = p1.y;
				positions[idx++] = p2.x;
				positions[idx++] = p2.y;
			}
			p1 = p2;
		}
		
		return positions;
	}

	public List<GPSPos> getPoints(IPosition currentGPS) {
		List<GPSPos> points = new ArrayList<GPSPos>();
		
		if(!(currentGPS instanceof GPSPos)) {
			return points;
		}
		GPSPos gpsPos = (GPSPos)currentGPS;

		// Example: a 60000 ms timeout at timestamp 100000 keeps fixes newer than 40000; a timeout
		// of 0 adds none here.
		long lastTime = gpsPos.getTimestamp() - timeout;
		while (gpsPos.getTimestamp() > lastTime) {
			points.add(gpsPos);
			// The connecting link is preferred over the plain predecessor.
			GPSPos connectPrev = gpsPos.getConnectPrev();
			if (connectPrev != null) {
				gpsPos = connectPrev;
			} 
			else {
				gpsPos = gpsPos.getPrev();
			}
			
			if(gpsPos == null) {
				return points;
			}
		}
		
		// gpsPos is now the first fix at or before the cutoff; the position at the cutoff time
		// closes the trail unless it has the same coordinates.
		GPSPos firstPosition = (GPSPos)ApiHelper.getCurrentPosition(competitorMarker.getGpsData(), lastTime, true);
		
		if(firstPosition != null && !DrawHelper.coordinatesAreEqual(gpsPos, firstPosition)) {
			points.add(firstPosition);
		}
		
		return points;
	}
}
