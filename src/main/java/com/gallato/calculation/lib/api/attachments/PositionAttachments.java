package com.gallato.calculation.lib.api.attachments;

import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;

/**
 * What the calculations attach to a position of a track: its neighbours, its projection, its
 * average speeds and whether it was interpolated.
 */
public class PositionAttachments {

	/** The next sample of the track. */
	public static final IAttachmentKey NEXT_POSITION_KEY = newKey("next");
	/** The previous sample of the track. */
	public static final IAttachmentKey PREV_POSITION_KEY = newKey("prev");
	/** The next sample the track is drawn to, skipping filtered ones. */
	public static final IAttachmentKey CONNECT_NEXT_POSITION_KEY = newKey("connectNext");
	/** The previous sample the track is drawn from, skipping filtered ones. */
	public static final IAttachmentKey CONNECT_PREV_POSITION_KEY = newKey("connectPrev");
	/** double[2]: the short and the long average speed. */
	public static final IAttachmentKey SPEED_AVG_KEY = newKey("speedAvg");
	public static final IAttachmentKey INTERPOLATED = newKey("interpolated");
	private static final IAttachmentKey PROJECTED_POSITION_KEY = newKey("projected");

	private static IAttachmentKey newKey(String name) {
		return ModelLocator.getAttachmentManager().newKey(IPosition.class, name);
	}

	public static IPosition getNextPosition(IPosition p) {
		return p.getAttachment(NEXT_POSITION_KEY);
	}

	public static IPosition getPrevPosition(IPosition p) {
		return p.getAttachment(PREV_POSITION_KEY);
	}

	public static IPosition getConnectNextPosition(IPosition p) {
		return p.getAttachment(CONNECT_NEXT_POSITION_KEY);
	}

	public static IPosition getConnectPrevPosition(IPosition p) {
		return p.getAttachment(CONNECT_PREV_POSITION_KEY);
	}

	public static boolean isInterpolated(IPosition p) {
		Boolean interpolated = p.getAttachment(INTERPOLATED);
		return interpolated != null && interpolated.booleanValue();
	}

	/**
	 * @return the short (index 0) and long (index 1) average speed, or null when not computed
	 */
	public static double[] getSpeedAvg(IPosition p) {
		return p.getAttachment(SPEED_AVG_KEY);
	}

	public static void setSpeedAvg(IPosition p, double[] speedAvg) {
		p.setAttachment(SPEED_AVG_KEY, speedAvg);
	}

	/**
	 * @return the position in the map projection's plane, in meters
	 */
	public static ICoordinate getProjectedPosition(IPosition p) {
		return p.getAttachment(PROJECTED_POSITION_KEY);
	}

	public static void setProjectedPosition(IPosition p, ICoordinate proj) {
		p.setAttachment(PROJECTED_POSITION_KEY, proj);
	}

	public static void setProjectedPosition(IPosition p, IMapProj mapProj) {
		setProjectedPosition(p, mapProj.geoToProj(p));
	}
}
