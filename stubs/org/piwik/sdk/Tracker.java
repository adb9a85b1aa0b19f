// Stand-in for the Piwik SDK's Tracker: keeps each tracked hit (its query parameters) in memory instead of sending it.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String apiUrl;
    private final int siteId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    public Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker track(Map<String, String> hit) {
        hits.add(hit);
        return this;
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
