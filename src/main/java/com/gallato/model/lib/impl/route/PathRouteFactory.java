package com.gallato.model.lib.impl.route;

import com.gallato.model.lib.api.route.IPathRoute;
import com.gallato.model.lib.api.route.IPathRouteFactory;
import com.gallato.util.lib.api.autolog.Logger;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads path-route files: text lines, a line "route,&lt;uuid&gt;,&lt;name&gt;" starts a route and each
 * following line "&lt;lon&gt;,&lt;lat&gt;[,&lt;height&gt;]" adds a point; empty lines and lines starting
 * with '#' are skipped.
 */
public class PathRouteFactory implements IPathRouteFactory {
	private static final Logger LOGGER = Logger.getLogger(PathRouteFactory.class);
	private static final String ROUTE = "route";

	/**
	 * An unreadable file gives the routes read so far.
	 */
	@Override
	public List<IPathRoute> createPathRoute(URL url) {
		List<IPathRoute> routes = new ArrayList<IPathRoute>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			UUID id = null;
			String name = null;
			List<LineSegment> segments = null;
			Coordinate last = null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(",", 3);
				if (ROUTE.equals(fields[0])) {
					addRoute(routes, id, name, segments);
					id = UUID.fromString(fields[1].trim());
					name = fields.length > 2 ? fields[2].trim() : "";
					segments = new ArrayList<LineSegment>();
					last = null;
				} else if (segments != null) {
					String[] values = line.split(",");
					Coordinate point = new Coordinate(Double.parseDouble(values[0].trim()),
							Double.parseDouble(values[1].trim()),
							values.length > 2 ? Double.parseDouble(values[2].trim()) : Double.NaN);
					if (last != null) {
						segments.add(new LineSegment(last, point));
					}
					last = point;
				}
			}
			addRoute(routes, id, name, segments);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Cannot read the path routes of " + url, e);
		}
		return routes;
	}

	private static void addRoute(List<IPathRoute> routes, UUID id, String name, List<LineSegment> segments) {
		if (id != null) {
			// A control route without controls: EventFactory keeps path routes among its control routes.
			ControlRoute route = new ControlRoute(id, name);
			route.setSegments(segments);
			routes.add(route);
		}
	}
}
