package com.gallato.subscription.lib.impl;

import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores for a notice the list of all subscriptions paired with a type, which must be unique:
 * one, and only one, subscription mapped to a notice, gets the chance to process the notices received for
 * a subscriber.
 */
public class Subscriptions {

	/**
	 * Key, then notice type, to the receiver.
	 */
	private Map<Object,Map<Integer,TypeController> > eventSubscriptions;

	/**
	 * Key, then race id, then notice type, to the receiver. Races are told apart by id only, so
	 * two IRace objects with the same id share one entry.
	 */
	private Map<Object,Map<UUID,Map<Integer,TypeController> > > raceSusbcriptions;

	/**
	 * Default constructor.
	 */
	public Subscriptions(){
		this.eventSubscriptions=new HashMap<Object,Map<Integer,TypeController> >();
		this.raceSusbcriptions=new HashMap<Object,Map<UUID,Map<Integer,TypeController> > >();
	}

	/**
	 * Adds a subscription to an event
	 * @param key key for the subscription
	 * @param receiver subscription to be stored
	 * @return true if no other receiver existed for this notice type and event, false otherwise
	 */
	public boolean addSubscription(Object key, TypeController receiver){
		// If a receiver already exists for the same key and type, it is kept and the new one is
		// not stored.
		return addObjectToMap(key, receiver, this.eventSubscriptions);
	}

	/**
	 * Adds a subscription for a given notice for a given event and race
	 *
	 * @param key key for the subscription
	 * @param race race being subscribed
	 * @param receiver subscription to be stored
	 * @return true if no other receiver existed for this notice type and race, false otherwise
	 */
	public boolean addSubscription(Object key, IRace race, TypeController receiver){
		Map<UUID,Map<Integer,TypeController> > raceMap;
		// The per-key map is created on first use and dropped again by removeSubscription once it
		// is empty.
		if (this.raceSusbcriptions.containsKey(key)){
			raceMap = this.raceSusbcriptions.get(key);
		}
		else{
			raceMap=new HashMap<UUID,Map<Integer,TypeController> >();
			this.raceSusbcriptions.put(key, raceMap);
		}

		// race must not be null; its id is the inner key.
		return addObjectToMap(race.getId(),receiver,raceMap);
	}

	/**
	 * Removes an existing notice's listener for the given key
	 * @param key key for the subscription
	 * @param noticeType notice type to remove
	 * @return removed receiver, or null if there was none
	 */
	public TypeController removeSubscription(Object key,  int noticeType){
		// An inner map left empty is removed, so keys with no subscriptions do not linger.
		if(this.eventSubscriptions.containsKey(key)){
			Map<Integer,TypeController> noticeTypeMap=this.eventSubscriptions.get(key);
			if(noticeTypeMap.containsKey(noticeType)){
				TypeController toReturn= noticeTypeMap.get(noticeType);
				noticeTypeMap.remove(noticeType);
				if(noticeTypeMap.size()==0){
					this.eventSubscriptions.remove(key);
				}
				return toReturn;
			}
		}
		return null;
	}

	/**
	 * Returns keys, not receivers, in HashMap order. A key subscribed for the same type under two
	 * races appears twice.
	 */
	public List<Object> getListeners(int noticeType){
		List<Object> toReturn = new ArrayList<Object>();
		for(Object key: this.eventSubscriptions.keySet()){
			for(Integer savedNoticeType :this.eventSubscriptions.get(key).keySet()){
				// The saved Integer is unboxed, so types are compared by value.
				if(noticeType==savedNoticeType){
					toReturn.add(key);
				}
			}
		}
		for(Object key: this.raceSusbcriptions.keySet()){
			Map<UUID, Map<Integer, TypeController>> noticeTypeMap = this.raceSusbcriptions.get(key);
			for(UUID raceId:noticeTypeMap.keySet()){

				for(Integer savedNoticeType :noticeTypeMap.get(raceId).keySet()){
					if(noticeType==savedNoticeType){
						toReturn.add(key);
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Removes an existing notice's listener for the given key and race
	 *
	 * @param key for the subscription
	 * @param race race being subscribed
	 * @param noticeType to remove
	 * @return receiver for this notice, or null if there was none
	 */
	public TypeController removeSubscription(Object key, IRace race, int noticeType){
		if(this.raceSusbcriptions.containsKey(key)){
			Map<UUID,Map<Integer,TypeController>> raceMap = this.raceSusbcriptions.get(key);
			if(raceMap.containsKey(race.getId())){
				Map<Integer,TypeController> noticeTypeMap = raceMap.get(race.getId());
				if(noticeTypeMap.containsKey(noticeType)){
					TypeController receiver = noticeTypeMap.get(noticeType);
					noticeTypeMap.remove(noticeType);
					if(noticeTypeMap.size()==0){
						raceMap.remove(race.getId());
					}
					// The outer key is dropped once its last race is gone.
					if(raceMap.size()==0){
						this.raceSusbcriptions.remove(key);
					}
					return receiver;
				}

			}
		}
		return null;
	}

	/**
	 * Adds the given subscription to the given map reference
	 *
	 * @param key for the subscription to add to the map
	 * @param receiver to store in the map
	 * @param map reference where the receiver should be added
	 * @return true if no other receiver existed for this notice type in the map, false otherwise
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private boolean addObjectToMap(Object key ,TypeController receiver, Map map){
		Map<Integer,TypeController> noticeTypeMap;
		if(map.containsKey(key)){
			noticeTypeMap = (Map<Integer,TypeController> )map.get(key);
		}
		else{
			noticeTypeMap=new HashMap<Integer,TypeController>();
			map.put(key, noticeTypeMap);
		}

		// The first receiver stored for a type wins. The type comes from the receiver's
		// descriptor, not from the caller.
		if(noticeTypeMap.containsKey(receiver.getDescriptor().getType())){
			return false;
		}
		noticeTypeMap.put(receiver.getDescriptor().getType(), receiver);
		return true;
	}
}
