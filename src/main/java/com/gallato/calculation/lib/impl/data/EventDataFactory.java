/*
 * Creates EventData objects from a parameter set or from the location of a parameter file. The
 * race model is built from the parameters, wrapped in EventData and initialized. Only then does it
 * get its race data, since setRaceData registers with the timer that initialize creates. The URI
 * variant derives the sport type from the "EventType" parameter.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IEventDataFactory;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.util.lib.api.UtilLocator;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;

public class EventDataFactory implements IEventDataFactory {
   private static final IEventFactory EVENT_FACTORY = ModelLocator.getEventFactory();

   /**
    * Defaults to single-class mode with isAllCalculated false.
    */
   public IEventData createEventData(IParameterSet paramSet, SportType sportType, boolean showFix) throws CreateModelException {
      return this.createEventData(paramSet, sportType, showFix, false, false);
   }

   public IEventData createEventData(IParameterSet paramSet, SportType sportType, boolean showFix, boolean multiClass, boolean isAllCalculated) throws CreateModelException {
      IRace raceModel = EVENT_FACTORY.createRace(paramSet);
      EventData eventData = new EventData(raceModel.getEvent(), raceModel);
      eventData.initialize(paramSet, sportType, showFix, multiClass, isAllCalculated);
      eventData.setRaceData(this.createRaceData(eventData, raceModel));
      return eventData;
   }

   /**
    * Also logs, at debug level, the controls loaded during initialize.
    */
   private IRaceData createRaceData(IEventData eventData, IRace race) {
      DefaultRaceData raceData = new DefaultRaceData(eventData, race);
      eventData.showControls();
      return raceData;
   }

   public IEventData createEventData(URI paramSetLocation) throws CreateModelException {
      IParameterSet paramSet = UtilLocator.createParamerSet(paramSetLocation);
      EventType eventType = EventType.getEventTypeByUUID(paramSet.getParameter("EventType", ""));
      // Any event type other than ROUTE_SPORT, including a missing or unknown "EventType" value,
      // falls back to SAILING.
      SportType sportType = SportType.SAILING;
      if(eventType != null && eventType == EventType.ROUTE_SPORT) {
         sportType = SportType.ROUTE_SPORT;
      }

      return this.createEventData(paramSet, sportType, false);
   }
}
