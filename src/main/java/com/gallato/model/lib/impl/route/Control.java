/*
 * Holds one course control as a list of points plus its short name, map name and course area, and
 * converts it to and from a ByteBuffer. The buffer constructor reads the superclass part first and
 * then its own fields in exactly the order serialize writes them. getSize must add up the same
 * parts, so a caller can size the buffer before calling serialize. Points come in through
 * addControlPoint, the buffer constructor or copy, and getSize and serialize cast every stored
 * point to ControlPoint.
 */
package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.impl.metadata.AbstractMetadataContainer;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mark or a gate. Binary form: the named part with metadata, short name, map name, course area,
 * int point count, then each ControlPoint.
 */
public class Control extends AbstractMetadataContainer implements IControl {
	/**
	 * Copy-on-write list, so getSize and serialize iterate over a snapshot even if points are
	 * added meanwhile; getControlPoints hands out this same list.
	 */
	protected List<IControlPoint> controlPoints = new CopyOnWriteArrayList<IControlPoint>();
	protected String shortName;
	private String mapName;
	private String courseArea;

	public Control(UUID id, String name, String shortName) {
		super(id, name);
		this.shortName = shortName;
	}

	public Control(ByteBuffer buffer) {
		super(buffer);
		this.shortName = SerializationHelper.getString(buffer);
		this.mapName = SerializationHelper.getString(buffer);
		this.courseArea = SerializationHelper.getString(buffer);
		// A count of zero or less adds no points.
		for (int count = buffer.getInt(); count > 0; count--) {
			controlPoints.add(new ControlPoint(buffer));
		}
	}

	@Override
	public int getSize() {
		// Must match serialize byte for byte: the superclass part, a fixed 16, the three strings,
		// then 52 bytes for each point.
		int size = super.getSize() + 16 + SerializationHelper.getStringSize(shortName)
				+ SerializationHelper.getStringSize(mapName) + SerializationHelper.getStringSize(courseArea);
		for (IControlPoint point : controlPoints) {
			size += ((ControlPoint) point).getSize();
		}
		return size;
	}

	@Override
	public void serialize(ByteBuffer buffer) {
		super.serialize(buffer);
		SerializationHelper.putString(buffer, shortName);
		SerializationHelper.putString(buffer, mapName);
		SerializationHelper.putString(buffer, courseArea);
		buffer.putInt(controlPoints.size());
		for (IControlPoint point : controlPoints) {
			((ControlPoint) point).serialize(buffer);
		}
	}

	public void addControlPoint(ControlPoint point) {
		controlPoints.add(point);
	}

	@Override
	public List<IControlPoint> getControlPoints() {
		return controlPoints;
	}

	@Override
	public boolean isMultiple() {
		// Two points, as in a gate, count as multiple; one point or none does not.
		return controlPoints.size() > 1;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public void setCourseArea(String courseArea) {
		this.courseArea = courseArea;
	}

	/**
	 * Takes over the other control's names, points and metadata; the id stays.
	 */
	public void copy(Control other) {
		this.name = other.name;
		this.shortName = other.shortName;
		this.mapName = other.mapName;
		this.courseArea = other.courseArea;
		// When the other control has no metadata, this one keeps its own.
		if (other.metadata != null) {
			setMetadata(other.metadata.getText());
		}
		controlPoints.clear();
		// Adds the other control's point objects themselves, so both controls then share them.
		controlPoints.addAll(other.controlPoints);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + name;
	}
}
