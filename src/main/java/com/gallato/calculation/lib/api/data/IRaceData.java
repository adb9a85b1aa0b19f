package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.common.lib.api.observer.Observable;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.data.IControlPassings;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlRoute;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What is computed for one race: its moving routes, a result item per competitor, the result list
 * of each class and the rankings at each control.
 */
public interface IRaceData extends Observable {

	IRace getRace();

	IEventData getEventData();

	IMovingRoute getDefaultRoute();

	IMovingRoute getRoute(UUID routeId);

	List<IMovingControl> getCurrentRoute(Date eventDate);

	/** @return the result item of each competitor by competitor id */
	Map<UUID, IResultItem> getCompetitorMarksPassedMap();

	IGPSDataSet getCompetitorDataSet(IMovingCompetitor comp);

	IResultList getResultList(ICompetitorClass compClass);

	IResultList getMultiClassResultList();

	/** @return the leader of the class leaders on the default route */
	IResultItem getLeader();

	IResultItem getLeader(ICompetitorClass compClass);

	IResultItem getLeader(UUID compClassId);

	/** @return the first of the class leaders on the route, any route for null */
	IResultItem getAbsoluteLeader(UUID routeId);

	/** @return the first of the class leaders that have not finished */
	IResultItem getAbsoluteLeaderNotOver();

	/**
	 * @param routeId the route, null for the default route
	 * @param index the control within the route
	 * @return the competitors' passings of the control, ranked
	 */
	List<ICompetitorControlPassingInfo> getControlPassingInfoList(UUID routeId, int index);

	void processControlsPassed(IRaceCompetitor raceCompetitor, IControlPassings result);

	void processControlPointPosition(IControl controlToUpdate, IPosition position, int index);

	void processRoute(IControlRoute route, long timestamp);

	void setStartTimeInControlPoint(int startControl);

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);
}
