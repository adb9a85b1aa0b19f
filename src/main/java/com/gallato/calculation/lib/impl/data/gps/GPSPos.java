/*
 * Node of the GPS track chain: holds one sample's coordinates, projection, speed, direction,
 * height and distance offset, plus four neighbour links. next and prev give time order, while
 * connectPrev and connectNext form a second link pair that the GPSDataSet searches prefer. Each
 * link setter also stores the neighbour as an attachment under a PositionAttachments key, so
 * readers of attachments see the same neighbours. remove and insert write the fields directly and
 * refresh only some of the keys.
 */
package com.gallato.calculation.lib.impl.data.gps;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.data.IEditablePosition;
import com.gallato.calculation.lib.api.data.IValidatable;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.spatial.ICoordinate;

import java.nio.ByteBuffer;
import java.util.Date;

public final class GPSPos extends AbstractAttachable implements IPosition, IEditablePosition, IValidatable {
	private double lon;
	private double lat;
	/**
	 * Zero-filled array registered as the speed-average attachment by the constructor and by
	 * setPosData. setSpeedAvg can replace the attachment with another array without changing this
	 * field.
	 */
	private final double[] speedAvg = new double[2];
	private ICoordinate proj;
	private GPSPos next = null;
	private GPSPos prev = null;
	/**
	 * Second link pair, which the constructor does not set. Null means no such neighbour.
	 */
	private GPSPos connectPrev = null;
	private GPSPos connectNext = null;
	private Date sampletime;
	private double speed;
	private double direction;
	private double height;
	private double offset;

	/**
	 * True for nodes produced by GPSDataSet interpolation.
	 */
	private boolean isInterpolated = false;
	private boolean valid = true;

	/**
	 * Projects lon and lat once through mapProj, which must be non-null, and keeps the projection
	 * both as a field and as an attachment. The timestamp is held as a Date and read back in
	 * milliseconds.
	 */
	public GPSPos(long samplingTime, double lon, double lat, double speed, double direction, double height, IMapProj mapProj, double offset) {
		sampletime = new Date(samplingTime);
		this.lon = lon;
		this.lat = lat;
		proj = mapProj.geoToProj(lon, lat);
		this.speed = speed;
		this.direction = direction;
		this.height = height;
		this.offset = offset;

		PositionAttachments.setProjectedPosition(this, proj);
		setSpeedAvg(speedAvg);
		setInterpolated(false);
	}

	/**
	 * Overwrites the sample data in place from sg while keeping this node's links and its
	 * interpolated and valid flags, so existing references to the node stay usable. The projection
	 * and speed-average attachments are registered again.
	 */
	void setPosData(GPSPos sg) {
		sampletime = sg.sampletime;
		lon = sg.lon;
		lat = sg.lat;
		proj = sg.proj;
		speed = sg.speed;
		direction = sg.direction;
		height = sg.height;
		offset = sg.offset;

		PositionAttachments.setProjectedPosition(this, proj);
		setSpeedAvg(speedAvg);
	}

	@Override
	public double getSpeed() {
		return speed;
	}

	@Override
	public double getDirection() {
		return direction;
	}

	@Override
	public double getLongitude() {
		return lon;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public double getM() {
		return offset;
	}

	@Override
	public long getTimestamp() {
		return sampletime.getTime();
	}

	@Override
	public void setM(double offset) {
		this.offset = offset;
	}

	@Override
	public void setHeight(double height) {
		this.height = height;
	}

	/**
	 * Comparisons are strict, so equal timestamps are neither after nor before each other.
	 */
	@Override
	public boolean after(IPosition pos) {
		return (sampletime.getTime() > pos.getTimestamp());
	}

	@Override
	public boolean before(IPosition pos) {
		return (sampletime.getTime() < pos.getTimestamp());
	}

	@Override
	public boolean after(long timestamp) {
		return (sampletime.getTime() > timestamp);
	}

	@Override
	public boolean before(long timestamp) {
		return (sampletime.getTime() < timestamp);
	}

	@Override
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setSpeedAvg(double value[]) {
		setAttachment(PositionAttachments.SPEED_AVG_KEY, value);
	}

	@Override
	public void setDirection(double direction) {
		this.direction = direction;
	}

	@Override
	public void setLatitude(double lat) {

	}

	@Override
	public void setLongitude(double lon) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public boolean isGPSTiming() {
		return true;
	}

	/**
	 * Each link setter writes the attachment and then the field, keeping both in step.
	 */
	public void setNext(GPSPos next) {
		setAttachment(PositionAttachments.NEXT_POSITION_KEY, next);
		this.next = next;
	}

	public void setPrev(GPSPos prev) {
		setAttachment(PositionAttachments.PREV_POSITION_KEY, prev);
		this.prev = prev;
	}

	public void setConnectPrev(GPSPos connectPrev) {
		setAttachment(PositionAttachments.CONNECT_PREV_POSITION_KEY, connectPrev);
		this.connectPrev = connectPrev;
	}

	public void setConnectNext(GPSPos connectNext) {
		setAttachment(PositionAttachments.CONNECT_NEXT_POSITION_KEY, connectNext);
		this.connectNext = connectNext;
	}

	public GPSPos getNext() {
		return next;
	}

	public GPSPos getPrev() {
		return prev;
	}

	public GPSPos getConnectPrev() {
		return connectPrev;
	}

	public GPSPos getConnectNext() {
		return connectNext;
	}

	public boolean isInterpolated() {
		return isInterpolated;
	}

	public void setInterpolated(boolean isInterpolated) {
		setAttachment(PositionAttachments.INTERPOLATED, isInterpolated);
		this.isInterpolated = isInterpolated;
	}

	@Override
	public void serialize(ByteBuffer buf) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getSize() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Splices this node out of both link pairs by joining the neighbours on either side in both
	 * pairs; for example, connectPrev.next becomes this node's next. This node's own links are
	 * left unchanged, and only one attachment key per neighbour is refreshed.
	 */
	@Override
	public void remove() {
		if (prev != null) {
			prev.next = next;
			prev.connectNext = connectNext;
			prev.setAttachment(PositionAttachments.NEXT_POSITION_KEY, next);
		}
		if (next != null) {
			next.prev = prev;
			next.connectPrev = connectPrev;
			next.setAttachment(PositionAttachments.PREV_POSITION_KEY, prev);
		}
		if (connectPrev != null) {
			connectPrev.connectNext = connectNext;
			connectPrev.next = next;
			connectPrev.setAttachment(PositionAttachments.CONNECT_NEXT_POSITION_KEY, connectNext);
		}
		if (connectNext != null) {
			connectNext.connectPrev = connectPrev;
			connectNext.prev = prev;
			connectNext.setAttachment(PositionAttachments.CONNECT_PREV_POSITION_KEY, connectPrev);
		}
	}
	
	/**
	 * Splices this node between the given neighbours in both link pairs. All four must be non-null
	 * GPSPos instances; otherwise a NullPointerException or ClassCastException is thrown, possibly
	 * after some neighbours were already changed.
	 */
	@Override
	public void insert(IPosition next, IPosition connectNext, IPosition prev, IPosition connectPrev) {
			((GPSPos) prev).next = this;
			((GPSPos) prev).connectNext = this;
			((GPSPos) next).prev = this;
			((GPSPos) next).connectPrev = this;
			((GPSPos) connectPrev).connectNext = this;
			((GPSPos) connectPrev).next = this;
			((GPSPos) connectNext).connectPrev = this;
			((GPSPos) connectNext).prev = this;
			prev.setAttachment(PositionAttachments.NEXT_POSITION_KEY, this);
			next.setAttachment(PositionAttachments.PREV_POSITION_KEY, this);
			connectPrev.setAttachment(PositionAttachments.CONNECT_NEXT_POSITION_KEY, this);
			connectNext.setAttachment(PositionAttachments.CONNECT_PREV_POSITION_KEY, this);
			
			this.prev = (GPSPos) prev;
			this.next = (GPSPos) next;
			this.connectPrev = (GPSPos) connectPrev;
			this.connectNext = (GPSPos) connectNext;
	}

	/**
	 * Updates the geographic coordinates and registers the projected attachment again from the
	 * given projection.
	 */
	@Override
	public void move(double lat, double lon, IMapProj mapProj) {
		this.lat = lat;
		this.lon = lon;
		PositionAttachments.setProjectedPosition(this, mapProj.geoToProj(this));
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * Drops the projection and all attachments, including the neighbour keys. GPSDataSet.clean
	 * calls this after clearing the links.
	 */
	public void clean() {
		proj = null;
		super.cleanAll();
	}
}
