/*
 * Keeps every competitor marker of the map in two lists. markers serves lookups, selection,
 * following and bounds, and is re-sorted by draw priority after race positions change. mapMarkers
 * sets the drawing order and is re-sorted by result position and follow state. Drawing makes three
 * layer passes over mapMarkers and decides per marker whether labels appear. Mass start delays
 * shift each marker's time by its start passing relative to the earliest one. Selection changes
 * are stored in SharedPreferences per race and competitor class.
 */
package com.gallato.androidlib.map.drawables.competitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.androidlib.map.drawables.DrawableComponent;
import com.gallato.androidlib.map.drawables.Mark;
import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CompetitorMarkerManager extends DrawableComponent {
	/**
	 * Radius in screen pixels within which a touch hits a marker.
	 */
	private static final int TOUCH_TOLERANCE = 80;
	private final ApiTimer timer;
	private final TracMapActivity mapActivity;
	/**
	 * Refreshed from the live map in getLatLngBounds.
	 */
	private final TracProjection tracProjection = new TracProjection();
	/**
	 * Every add and delete goes to both lists, but each list is sorted separately, so their orders
	 * can differ.
	 */
	private List<CompetitorMarker> markers = new ArrayList<>();
	private List<CompetitorMarker> mapMarkers = new ArrayList<>();
	private DrawSortPriorityComparator markerComparator = new DrawSortPriorityComparator();
	private SelectionType selectionType = SelectionType.ALL;
	private boolean massStartDelaysEnabled = false;

	public CompetitorMarkerManager(ApiTimer timer, TracMapActivity mapActivity) {
		// A map must already exist on the activity, as getLatLngBounds reads from it.
		if (timer == null || mapActivity == null || mapActivity.map == null)
			throw new InvalidParameterException();
		
		this.mapActivity = mapActivity;
		this.timer = timer;
	}

	public TracMapActivity getMapActivity() {
		return this.mapActivity;
	}

	public void addCompetitorMarker(CompetitorMarker competitorMarker) {
		if (competitorMarker == null) 
			return;
		
		this.markers.add(competitorMarker);
		this.mapMarkers.add(competitorMarker);
	}

	/**
	 * Does nothing when no marker has this id.
	 */
	public void deleteCompetitorMarker(UUID competitorId) {
		CompetitorMarker competitorMarker = getCompetitorMarker(competitorId);

		if (competitorMarker != null) {
			this.markers.remove(competitorMarker);
			this.mapMarkers.remove(competitorMarker);
		}
	}

	private CompetitorMarker getCompetitorMarker(UUID competitorID) {
		for (CompetitorMarker marker : this.markers) {
			// Matches ids with equals, whereas the ICompetitor overload matches competitor objects
			// by identity.
			if (marker.getCompetitor().getId().equals(competitorID))
				return marker;
		}
		return null;
	}

	public int getCompetitorMarkerCount() {
		return this.markers.size();
	}

	public CompetitorMarker getCompetitorMarker(int index) throws IndexOutOfBoundsException {
		return this.markers.get(index);
	}

	public CompetitorMarker getCompetitorMarker(ICompetitor competitor) {
		if (competitor != null)
			for (CompetitorMarker cm : this.markers) {
				if (cm.getCompetitor() == competitor) 
					return cm;
			}
		
		return null;
	}

	/**
	 * Picks the nearest visible marker closer than TOUCH_TOLERANCE, e.g. at distances 50 and 30 it
	 * returns the one at 30, and a marker at 90 is never chosen.
	 */
	public CompetitorMarker getCompetitorMarker(int x, int y) {
		List<CompetitorMarker> markers = this.markers;
		CompetitorMarker nearestMarker = null;
		double smallestDistance = Double.MAX_VALUE;
		if (markers != null) {
			for (CompetitorMarker cm : markers) {
				
				if (!cm.isVisible())
					continue;
				
				double dx = Math.abs(x - cm.getScreenPosition().x);
				double dy = Math.abs(y - cm.getScreenPosition().y);
				double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

				if (distance < TOUCH_TOLERANCE && distance < smallestDistance) {
					nearestMarker = cm;
					smallestDistance = distance;
				}
			}
		}

		return nearestMarker;
	}

	public IPosition getAnyCompetitorMarkerPosition() {
		for (CompetitorMarker competitorMarker : this.markers) {
			// Returns the current position of the first marker in list order that has one.
			IPosition pos = competitorMarker.getGpsData().getCurrentPos();
			if (pos != null) return pos;
		}
		return null;

	}

	@Override
	public void drawOnCanvas(Canvas canvas, long gmtTimeStamp, boolean invalidateData, boolean courseLayingMode,
			TracProjection tracProjection, CameraPosition cameraPosition) {
		try {

			// Visible markers are counted before the guard; the count drives the automatic label
			// rule below.
			int visible=0;
			for(CompetitorMarker m:mapMarkers)
				if(m.isVisible())
					visible++;

			if (canvas == null || tracProjection == null || cameraPosition == null || this.mapMarkers == null)
				return;

			// Each layer is passed to every marker before the next layer starts, so all layer 1
			// drawing lies under all layer 2 drawing.
			for (int layer = 1; layer <= 3; layer++) {
				for (CompetitorMarker competitorMarker : this.mapMarkers) {
					// The label preference is read for every marker in every layer; "Show" and
					// "Hide" force labels on or off, and any other value, including the default
					// "Automatic", shows labels only while fewer than 200 markers are visible.
					String showLabels = PreferenceManager.getDefaultSharedPreferences(mapActivity).getString(mapActivity.getString(R.string.pref_map_labels_title), "Automatic");

					boolean labels = visible<200;

					if(showLabels.equals("Show"))
						labels = true;
					else if(showLabels.equals("Hide"))
						labels = false;


					// dead competitors are hidden from the map
					if(competitorMarker.isDead ( ))
						competitorMarker.setHidden (true);
					else
						competitorMarker.setHidden (false);

					// setHidden has already run for this frame when visibility is checked here.
					if (competitorMarker.isVisible ( ))
						competitorMarker.drawOnCanvas (canvas, gmtTimeStamp, invalidateData, courseLayingMode, tracProjection, cameraPosition, layer, competitorMarker.getDimming (), labels);
				}
			}
		}
		catch (Exception e){
			// Any exception ends this frame's drawing and is logged.
			Log.e("CompetitorMarkerManager","Error drawing canvas",e);
		}
	}

	public void clearFollowing() {
		for (CompetitorMarker competitorMarker : this.markers)
			competitorMarker.setFollowMode(false);
	}

	/**
	 * Sorts mapMarkers only; result positions are compared as text in descending order, ignoring
	 * case, so "9" sorts before "10".
	 */
	public void sortCompetitorsByRankAndSelection() {
		Collections.sort(mapMarkers,new Comparator<CompetitorMarker>() {
			@Override
			public int compare(CompetitorMarker lhs, CompetitorMarker rhs) {
				int cmp = String.valueOf(ApiHelper.resultItemPosition.getValue(rhs.getResultItem())).compareToIgnoreCase(String.valueOf(ApiHelper.resultItemPosition.getValue(lhs.getResultItem())));

				if(cmp != 0) return cmp;

				// Ties on position put a followed marker after an unfollowed one, so it is drawn
				// later.
				int rhsFollowed=0;
				int lhsFollowed=0;

				if(rhs.isFollowMode())
					rhsFollowed++;

				if(lhs.isFollowMode())
					lhsFollowed++;

				// Both branches give the same sign, since each value is 0 or 1.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
					return Integer.compare(lhsFollowed,rhsFollowed);
				else
					return lhsFollowed-rhsFollowed;
			}
		});
	}

	/**
	 * Returns the earliest start passing time, or Long.MAX_VALUE when there is no mark or no
	 * passing. Delays run from that time, e.g. passings 5000 ms apart give delays 0 and 5000. A
	 * marker without a start passing keeps its previous delay.
	 */
	public long setMassStartDelays(Mark startMark) {
		if (startMark == null) {
			clearMassStartDelays ();
			return Long.MAX_VALUE;
		}
		
		IPosition startPos = startMark.getPosition();
		clearFollowing();

		HashMap<CompetitorMarker, Long> delays = new HashMap<>(this.markers.size());
		long minTime = Long.MAX_VALUE;
		for (CompetitorMarker competitorMarker : this.markers) {
			IResultItem result = competitorMarker.getResultItem();
			if (result == null) continue;
			List<IControlPassingData> passingData = result.getControlsPassed();
			if (passingData == null) continue;
			for (IControlPassingData cpd : passingData) {
				// Start passings are matched by object identity with the mark's position, and only
				// the first match per marker counts.
				if (cpd.getGeoPos() == startPos) {
					long t = cpd.getPassingTime().getTime();
					if (t < minTime) {
						minTime = t;
					}
					delays.put(competitorMarker, t);
					break;
				}
			}
		}

		for (CompetitorMarker cm : delays.keySet())
			cm.setCurrentTimeDelay(delays.get(cm) - minTime);

		// Enabled only when at least one start passing was found.
		this.massStartDelaysEnabled = minTime != Long.MAX_VALUE;

		return minTime;
	}

	public boolean areMassStartDelaysEnabled() {
		return this.massStartDelaysEnabled;
	}

	public void clearMassStartDelays() {
		for (CompetitorMarker competitorMarker : this.markers)
			competitorMarker.setCurrentTimeDelay(0);
		this.massStartDelaysEnabled = false;
	}

	/**
	 * Only the marker whose competitor is this very object is followed; passing null turns
	 * following off for all.
	 */
	public void followCompetitor(ICompetitor competitor) {
		for (CompetitorMarker cm : this.markers) {
			if (cm.getCompetitor() == competitor) 
				cm.setFollowMode(true);
			else 
				cm.setFollowMode(false);
		}
	}

	public CompetitorMarker getFollowedCompetitorMarker() {
		// Iterates over a copy of the list.
		List<CompetitorMarker> tmpList = new ArrayList<>(this.markers);
		for (CompetitorMarker competitorMarker : tmpList)
			if (competitorMarker.isFollowMode()) 
				return competitorMarker;
		
		return null;
	}

	public IPosition getFollowedCompetitorPosition() {
		CompetitorMarker cm = getFollowedCompetitorMarker();
		return (cm != null ? cm.getPosition(this.timer.getCurrentTime(), true) : null);
	}

	/**
	 * Bounds cover the visible markers' positions at the timer's current time; returns null when
	 * none has a position.
	 */
	public LatLngBounds getLatLngBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		long currentTime = this.timer.getCurrentTime();
		int n = 0;
		for (CompetitorMarker competitorMarker : this.markers) {
			if (!competitorMarker.isVisible()) continue;
			IPosition position = competitorMarker.getPosition(currentTime, true);
			if (position == null) continue;
			this.tracProjection.setProjection(mapActivity.map.getProjection().getVisibleRegion(), mapActivity.map.getCameraPosition().bearing);
			builder.include(new LatLng(position.getLatitude(), position.getLongitude()));
			n++;
		}

		return n > 0 ? builder.build() : null;
	}

	public SelectionType getSelectionType() {
		return this.selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public void setTrailTimeoutMs(int timeoutMS) {
		for (CompetitorMarker cm : this.markers) 
			cm.getTrail().setTimeout(timeoutMS);
	}

	/**
	 * Re-sorts markers by descending draw priority only when at least one race position changed;
	 * any exception is ignored.
	 */
	public void updateBoatRacePositions() {
		try {
			boolean needsSort = false;

			for (CompetitorMarker cm : this.markers)
				if (cm.updateRacePosition()) needsSort = true;

			// Now resort
			if (needsSort) 
				Collections.sort(this.markers, this.markerComparator);
		}
		catch (Exception e){
			// ignored
		}

	}

	/**
	 * A followed marker stops being followed and becomes selected; otherwise its selection flips.
	 * Throws NullPointerException when no marker belongs to selectedBoat.
	 */
	public boolean toggleCompetitorSelected(ICompetitor selectedBoat) {
		CompetitorMarker marker = getCompetitorMarker(selectedBoat);

		if (marker == null) {
			throw new NullPointerException("selectedBoat");
		}

		if (marker.isFollowMode()) {
			marker.setFollowMode(false);
			marker.setSelected(true);
		}
		else
			marker.setSelected(!marker.isSelected());

		saveMarkerState(marker);

		return marker.isSelected();
	}

	public void setCompetitorSelected(ICompetitor selectedBoat, boolean selected) {
		CompetitorMarker marker = getCompetitorMarker(selectedBoat);

		if (marker == null) {
			// Logs the competitor's last name and event name to Crashlytics before throwing.
			Crashlytics.log(Log.ERROR,"selectedBoat",selectedBoat.getLastName () + " " + mapActivity.getIntentEventName ());
			throw new NullPointerException("selectedBoat");
		}

		marker.setFollowMode(false);
		marker.setSelected(selected);

		saveMarkerState(marker);
	}

	/**
	 * Preference file name is the race id joined with the class id, and the key is the competitor
	 * id; apply writes in the background.
	 */
	private void saveMarkerState(CompetitorMarker marker){
		Log.e("store",mapActivity.getIntentRaceData().id+marker.getCompetitor ().getCompetitorClass().getId().toString());

		String boatClassId=marker.getCompetitor ().getCompetitorClass().getId().toString();
		SharedPreferences prefs = mapActivity.getSharedPreferences(
				mapActivity.getIntentRaceData().id+boatClassId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(marker.getCompetitor ().getId().toString(), marker.isSelected());
		editor.apply();
	}

	/**
	 * Returns the internal list, not a copy.
	 */
	public List<CompetitorMarker> getMarkers() {
		return this.markers;
	}

	@Override
	public void destroy() {
		// Disposes the markers of both lists, then empties both.
		for (CompetitorMarker cm : this.markers)
			cm.dispose();
		for (CompetitorMarker cm : this.mapMarkers)
			cm.dispose();

		this.markers.clear();
		this.mapMarkers.clear();
	}
}
