package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.api.route.IControlRoute;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.model.lib.impl.spatial.Extent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A route of controls, optionally with a path of lon/lat segments.
 */
public class ControlRoute extends PathRoute implements IControlRoute {
	private final List<IControl> controls = new CopyOnWriteArrayList<IControl>();
	private long length;

	public ControlRoute(UUID id, String description) {
		super(id, description);
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * The stored length when the route has no path, else the length of the path.
	 */
	@Override
	public double getLength() {
		if (getSegments().isEmpty()) {
			return length;
		}
		return super.getLength();
	}

	/**
	 * An unknown control (null) is not added.
	 */
	public void addControl(Control control) {
		if (control != null) {
			controls.add(control);
		}
	}

	@Override
	public List<IControl> getControls() {
		return controls;
	}

	/**
	 * Rebuilds the control list from the event's controls with the given ids.
	 */
	public void updateControls(IEvent event, List<UUID> controlIds) {
		List<IControl> updated = new ArrayList<IControl>();
		for (UUID controlId : controlIds) {
			IControl control = event.getControl(controlId);
			if (control != null) {
				updated.add(control);
			}
		}
		controls.clear();
		controls.addAll(updated);
	}

	/**
	 * The box of the control points with coordinates and of the path.
	 */
	@Override
	public IExtent getExtent() {
		Extent extent = (Extent) super.getExtent();
		for (IControl control : controls) {
			for (IControlPoint point : control.getControlPoints()) {
				double lon = point.getPosition().getLongitude();
				double lat = point.getPosition().getLatitude();
				if (lon != Double.MAX_VALUE && lat != Double.MAX_VALUE) {
					extent.addPoint(lon, lat);
				}
			}
		}
		return extent;
	}

	/**
	 * Takes over the other route's name, length, controls and metadata, and its path when it has
	 * one; the id stays.
	 */
	public void copy(ControlRoute other) {
		this.name = other.name;
		this.length = other.length;
		if (other.metadata != null) {
			setMetadata(other.metadata.getText());
		}
		controls.clear();
		controls.addAll(other.controls);
		if (!other.getSegments().isEmpty()) {
			setSegments(other.getSegments());
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", " + name;
	}
}
