/*
 * Collects everything belonging to one event: competitors, competitor classes, teams, races,
 * routes, controls and race series, plus start and end times, a database name and URIs for race
 * data. Competitors, races, routes and controls each sit in a list that keeps insertion order and
 * a map by id, and each pair is guarded by the map's monitor so the two stay in step; classes,
 * teams and series are single lists guarded by themselves. Getters hand out copies, adds ignore
 * duplicates, updates mutate the stored object in place, loadRaces replaces the race set from JSON
 * and copy merges another event into this one.
 */
package com.gallato.model.lib.impl.event;

import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceSerie;
import com.gallato.model.lib.api.event.ITeam;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.model.lib.impl.event.json.JSONRacesReader;
import com.gallato.model.lib.impl.event.json.NotExistJSONException;
import com.gallato.model.lib.impl.event.json.ReadingJSONException;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Event extends AbstractNamed implements IEvent {

    private List<ICompetitor> competitors;
    private Map<UUID, ICompetitor> competitorsMap;
    private List<ICompetitorClass> competitorClasses;
    private List<IRace> races;
    private Map<UUID, IRace> racesMap;
    private List<IRoute> routes;
    private Map<UUID, IRoute> routesMap;
    private List<ITeam> teams;
    private List<IControl> controls;
    private Map<UUID, IControl> controlsMap;
    private List<IRaceSerie> raceSeries;
    /**
     * The Date constructor stores these as Date.getTime() values, milliseconds since the epoch.
     */
    private long startTime;
    private long endTime;
    private String database;
    private EventType eventType;

    /**
     * racesURI is where loadRaces reads races from; liveURI and storedURI are filled from
     * parameters by the first constructor or through their setters.
     */
    private URI racesURI;
    private URI liveURI;
    private URI storedURI;

    /**
     * The zero assignments to the times are overwritten a few lines down. racesURI and database
     * stay null; the live and stored URIs come from the parameter set.
     */
    public Event(UUID id, String name, EventType eventType, long startTime, long endTime, IParameterSet parameters) {
        super(id, name);
        competitors = new ArrayList<ICompetitor>();
        competitorsMap = new HashMap<UUID, ICompetitor>();
        competitorClasses = new ArrayList<ICompetitorClass>();
        races = new ArrayList<IRace>();
        racesMap = new HashMap<UUID, IRace>();
        routes = new ArrayList<IRoute>();
        routesMap = new HashMap<UUID, IRoute>();
        teams = new ArrayList<ITeam>();
        controls = new ArrayList<IControl>();
        controlsMap = new HashMap<UUID, IControl>();
        raceSeries = new ArrayList<IRaceSerie>();
        this.startTime = 0;
        this.endTime = 0;
        this.database = null;
        this.eventType = eventType;
        this.startTime = startTime;
        this.endTime = endTime;
        setURIs(parameters);
    }
    
    /**
     * Leaves eventType, database and both parameter URIs null and both times at 0.
     */
    public Event(UUID uuid, String label, URI racesURI) {
        super(uuid, label);
        this.racesURI = racesURI;
        this.competitors = new ArrayList<ICompetitor>();
        this.competitorsMap = new HashMap<UUID, ICompetitor>();
        this.competitorClasses = new ArrayList<ICompetitorClass>();
        this.races = new ArrayList<IRace>();
        this.racesMap = new HashMap<UUID, IRace>();
        this.routes = new ArrayList<IRoute>();
        this.routesMap = new HashMap<UUID, IRoute>();
        this.teams = new ArrayList<ITeam>();
        this.controls = new ArrayList<IControl>();
        this.controlsMap = new HashMap<UUID, IControl>();
        this.raceSeries = new ArrayList<IRaceSerie>();
        this.startTime = 0;
        this.endTime = 0;
        this.database = null;
    }

    /**
     * Both dates are dereferenced, so neither may be null; the live and stored URIs start null.
     */
    public Event(UUID uuid, URI racesURI, String name, EventType eventType, String database, Date startDate, Date endDate) {
        super(uuid, name);
        this.racesURI = racesURI;
        competitors = new ArrayList<ICompetitor>();
        competitorsMap = new HashMap<UUID, ICompetitor>();
        competitorClasses = new ArrayList<ICompetitorClass>();
        races = new ArrayList<IRace>();
        racesMap = new HashMap<UUID, IRace>();
        routes = new ArrayList<IRoute>();
        routesMap = new HashMap<UUID, IRoute>();
        teams = new ArrayList<ITeam>();
        controls = new ArrayList<IControl>();
        controlsMap = new HashMap<UUID, IControl>();
        raceSeries = new ArrayList<IRaceSerie>();
        this.startTime = startDate.getTime();
        this.endTime = endDate.getTime();
        this.database = database;
        this.eventType = eventType;
    }

    /**
     * Same as the constructor above, with a freshly generated random id.
     */
    public Event(URI racesURI, String name, EventType eventType, String database, Date startDate, Date endDate) {
        this(UUID.randomUUID(), racesURI, name, eventType, database, startDate, endDate);
    }
    
    @Override
    public List<ICompetitor> getCompetitors() {
        // Locks the map rather than the list because every write to the competitor list happens
        // under the map's monitor; the copy lets callers iterate without holding it.
        synchronized (competitorsMap) {
            return new ArrayList<ICompetitor>(competitors);
        }
    }
    
    @Override
    public ICompetitor getCompetitor(UUID key) {
        synchronized (competitorsMap) {
            return competitorsMap.get(key);
        }
    }

    @Override
    public List<ICompetitorClass> getCompetitorClasses() {
        synchronized (competitorClasses) {
            return new ArrayList<ICompetitorClass>(competitorClasses);
        }
    }

    @Override
    public List<ITeam> getTeams() {
        synchronized (teams) {
            return new ArrayList<ITeam>(teams);
        }
    }

    @Override
    public List<IRace> getRaces() {
        synchronized (racesMap) {
            return new ArrayList<IRace>(races);
        }
    }

    @Override
    public IRace getRace(UUID key) {
        synchronized (racesMap) {
            return racesMap.get(key);
        }
    }
    
    @Override
    public List<IRoute> getRoutes() {
        synchronized(routesMap) {
            return new ArrayList<IRoute>(routes);
        }
    }
    
    @Override
    public IRoute getRoute(UUID uuid) {
        synchronized (routesMap) {
            return routesMap.get(uuid);
        }
    }

    @Override
    public List<IControl> getControls() {
        synchronized (controlsMap) {
            return new ArrayList<IControl>(controls);
        }
    }

    @Override
    public IControl getControl(UUID key) {
        synchronized (controlsMap) {
            return controlsMap.get(key);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", " + name;
    }

    public long getEventStartTime() {
        return this.startTime;
    }
     
    public long getEventEndTime() {
        return this.endTime;
    }

    public String getDatabase() {
        return this.database;
    }

    
    /**
     * Each call builds a new reader and refreshes it. When the reader returns a different event,
     * the race list and map are cleared and refilled from it under the race lock, and doAddRace
     * keeps only the first race per id; when it returns this very instance nothing is copied. Both
     * JSON failures are rethrown wrapped in CreateModelException.
     */
    public void loadRaces() throws CreateModelException {
        JSONRacesReader reader = new JSONRacesReader(racesURI);
        try {
            reader.refresh();
            IEvent event = reader.getEvent();
            if (event != this) {
                List<IRace> loaded = event.getRaces();
                synchronized (racesMap) {
                    this.races.clear();
                    this.racesMap.clear();
                    for (IRace race : loaded) {
                        doAddRace(race);
                    }
                }
            }
        }
        catch (NotExistJSONException e) {
            throw new CreateModelException(e);
        }
        catch (ReadingJSONException e) {
            throw new CreateModelException(e);
        }
    }
    
    /**
     * Merges rather than replaces: each collection is locked one at a time and the source's
     * entries go through the same duplicate checks as the add methods, so entries already here win
     * over same-id or equal ones from the source. Name and event type are not copied.
     */
    void copy(Event event) {
        synchronized (competitorClasses) {
            for (ICompetitorClass from : event.competitorClasses) {
                doAddCompetitorClass(from);
            }
        }
        synchronized (competitorsMap) {
            for (ICompetitor from : event.competitors) {
                doAddCompetitor(from);
            }
        }
        synchronized (controlsMap) {
            for (IControl from : event.controls) {
                this.doAddControl(from);
            }
        }
        synchronized (racesMap) {
            for (IRace from : event.races) {
                this.doAddRace(from);
            }
        }
        synchronized (routesMap) {
            for (IRoute from : event.routes) {
                this.doAddRoute(from);
            }
        }
        synchronized (teams) {
            for (ITeam from : event.teams) {
                this.doAddTeam(from);
            }
        }
        synchronized (raceSeries) {
            for (IRaceSerie serie : event.raceSeries) {
                this.doAddRaceSerie(serie);
            }
        }
        // The database is taken only when the source has one, while times and racesURI are always
        // overwritten.
        if (event.database != null) {
            this.database = event.database;
        }
        this.endTime = event.endTime;
        this.racesURI = event.racesURI;
        this.startTime = event.startTime;
        // A null live or stored URI in the source never clears a value already set here; otherwise
        // the source's value is taken.
        if (this.liveURI != null && event.liveURI == null) {
        } else {
            this.liveURI = event.liveURI;
        }
        if (this.storedURI != null && event.storedURI == null) {
        } else {
            this.storedURI = event.storedURI;
        }
    }

    void addRaceSerie(IRaceSerie serie) {
        synchronized (raceSeries) {
            doAddRaceSerie(serie);
        }
    }
    
    private void doAddRaceSerie(IRaceSerie serie) {
        // Duplicates are detected with contains, that is by equals in a linear scan; teams and
        // competitor classes use the same rule.
        if (!raceSeries.contains(serie)) {
            raceSeries.add(serie);
        }
    }

    @Override
    public void addRace(IRace value) {
        synchronized (racesMap) {
            doAddRace(value);
        }
    }
    
    /**
     * The first object with a given id wins and a later add with the same id is ignored, so
     * changes must go through updateRace; controls, competitors and routes follow the same rule.
     */
    private void doAddRace(IRace value) {
        if (!racesMap.containsKey(value.getId())) {
            races.add(value);
            racesMap.put(value.getId(), value);
        }
    }

    @Override
    public void deleteRace(UUID id) {
        synchronized (racesMap) {
            // Removes the entry from both map and list under one lock so they never disagree; an
            // unknown id does nothing.
            IRace race = racesMap.get(id);
            if (race != null) {
                racesMap.remove(id);
                races.remove(race);
            }
        }
    }
    
    @Override
    public IRace updateRace(IRace value) {
        synchronized (racesMap) {
            // Both the stored and the passed race are cast to Race. The stored instance is updated
            // in place, so references already handed out see the change; an unknown id returns
            // null and inserts nothing.
            Race race = (Race) racesMap.get(value.getId());
            if (race != null) {
                race.copy((Race) value);
                return race;
            }
            return null;
        }
    }

    void addTeam(ITeam value) {
        synchronized (teams) {
            doAddTeam(value);
        }
    }
    
    private void doAddTeam(ITeam value) {
        if (!teams.contains(value)) {
            teams.add(value);
        }
    }

    @Override
    public void addControl(IControl value) {
        synchronized (controlsMap) {
            doAddControl(value);
        }
    }
    
    private void doAddControl(IControl value) {
        if (!controlsMap.containsKey(value.getId())) {
            controls.add(value);
            controlsMap.put(value.getId(), value);
        }
    }

    @Override
    public void deleteControl(UUID id) {
        synchronized (controlsMap) {
            IControl control = controlsMap.get(id);
            if (control != null) {
                controlsMap.remove(id);
                controls.remove(control);
            }
        }
    }
    
    @Override
    public IControl updateControl(IControl value) {
        synchronized (controlsMap) {
            // Same in-place update as updateRace, using Control.copy.
            Control control = (Control) controlsMap.get(value.getId());
            if (control != null) {
                control.copy((Control) value);
                return control;
            }
            return null;
        }
    }

    @Override
    public void addCompetitor(ICompetitor value) {
        synchronized (competitorsMap) {
            doAddCompetitor(value);
        }
    }
     
    private void doAddCompetitor(ICompetitor value) {
        if (!competitorsMap.containsKey(value.getId())) {
            competitors.add(value);
            competitorsMap.put(value.getId(), value);
        }
    }

    @Override
    public void deleteCompetitor(UUID id) {
        synchronized (competitorsMap) {
            ICompetitor comp = competitorsMap.get(id);
            if (comp != null) {
                competitorsMap.remove(id);
                competitors.remove(comp);
            }
        }
    }
    
    @Override
    public ICompetitor updateCompetitor(ICompetitor value) {
        synchronized (competitorsMap) {
            // Uses Competitor.copy, which shares the source's class and team references and does
            // not register the competitor with its class.
            Competitor competitor = (Competitor) competitorsMap.get(value.getId());
            if (competitor != null) {
                competitor.copy((Competitor) value);
                return competitor;
            }
            return null;
        }
    }

    void addRoute(IRoute value) {
        synchronized (routesMap) {
            doAddRoute(value);
        }
    }
    
    private void doAddRoute(IRoute value) {
        if (!routesMap.containsKey(value.getId())) {
            routes.add(value);
            routesMap.put(value.getId(), value);
        }
    }

    void addCompetitorClass(ICompetitorClass value) {
        synchronized (competitorClasses) {
            doAddCompetitorClass(value);
        }
    }

    private void doAddCompetitorClass(ICompetitorClass value) {
        if (!competitorClasses.contains(value)) {
            competitorClasses.add(value);
        }
    }
    
    private void setURIs(IParameterSet config) {
        // The stored URI is always read. The live URI is read only when replay is off: with
        // StartReplay present and true the method returns early and liveURI stays null, and a
        // missing StartReplay counts as off.
        this.storedURI = config.getParameterURI("stored-uri");
        if (config.isParameter("StartReplay") && config.getParameterBoolean("StartReplay"))
            return;
        this.liveURI = config.getParameterURI("live-uri");
    }
    
    @Override
    public URI getLiveURI() {
        return this.liveURI;
    }
    
    public void setLiveURI(URI liveURI) {
        this.liveURI = liveURI;
    }
    
    @Override
    public URI getStoredURI() {
        return this.storedURI;
    }

    public void setStoredURI(URI storedURI) {
        this.storedURI = storedURI;
    }

    @Override
    public List<IRaceSerie> getRaceSeries() {
        synchronized (raceSeries) {
            return new ArrayList<IRaceSerie>(raceSeries);
        }
    }

    public void setDatabase(String database) {
        this.database = database;
    }
    
    @Override
    public EventType getEventType() {
        return this.eventType;
    }
}
