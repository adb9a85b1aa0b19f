package com.gallato.calculation.lib.api.data.route;

import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A route of the race whose controls and legs follow the moving control points.
 */
public interface IMovingRoute {

	UUID getId();

	String getName();

	List<IMovingControl> getControls();

	List<IMovingControl> getCurrentRoute(Date timeStamp);

	/** @return the legs, as ILeg */
	@SuppressWarnings("rawtypes")
	List getLegs();

	/** @return the bearing of the first leg in radians */
	double getMainDirection();

	List<LineSegment[]> getRhumbLines();

	void timeChanged(int trackingMode, long timeStamp);

	void subscribe(IMovingRouteChangeListener changeListener);

	void unsubscribe(IMovingRouteChangeListener changeListener);

	/** Tells the subscribed listeners that the route changed. */
	void notifyChanges();

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);
}
