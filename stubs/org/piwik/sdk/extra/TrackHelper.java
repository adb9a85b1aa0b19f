// Stand-in for the Piwik SDK's TrackHelper: builds a hit with visit variables and a content impression for a Tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {

    private final Map<String, String> hit = new LinkedHashMap<>();
    private final StringBuilder visitVariables = new StringBuilder();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper visitVariables(int id, String name, String value) {
        // Builds the JSON text by hand, without escaping and keeping repeated ids, unlike the SDK,
        // whose JSON-based custom variables escape values and replace an id.
        visitVariables.append(visitVariables.length() == 0 ? "{" : ",")
                .append('"').append(id).append("\":[\"").append(name).append("\",\"").append(value).append("\"]");
        return this;
    }

    public ContentImpression impression(String contentName) {
        if (visitVariables.length() > 0) {
            hit.put("_cvar", visitVariables + "}");
        }
        hit.put("c_n", contentName);
        return new ContentImpression();
    }

    public class ContentImpression {

        public ContentImpression piece(String contentPiece) {
            hit.put("c_p", contentPiece);
            return this;
        }

        public ContentImpression target(String contentTarget) {
            hit.put("c_t", contentTarget);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(hit);
        }
    }
}
