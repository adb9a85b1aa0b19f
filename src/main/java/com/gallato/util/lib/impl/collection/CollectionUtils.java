package com.gallato.util.lib.impl.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CollectionUtils provides all kinds of utility methods for handling collections (e.g: Lists)
 */
public class CollectionUtils {
	/**
	 * Copies and converts the provided list of objects to the desired targetType (e.g: List<T> will be converted to a new list 
	 * with type T). The converted copy of the list can be used in situations, e.g: when planning to replace the contents of the original list in some
	 * iterative loops and we don't want to receive ConcurrentModificationExceptions. Other situations when copying and converting a list of objects can be useful, 
	 * are for reverse iteration purposes over the returned list of objects or iteration with modifications where ConcurrentModificationException will appear.
	 * @param toBeCopyConvertedList the list to be copyConverted
	 * @return the converted copy of the provided list
	 */
	public static <T> List<T> copyConvert(List toBeCopyConvertedList) {
		return new ArrayList<T>(toBeCopyConvertedList);
	}
	
	public static boolean intArrayContains(int[] intArray, int intToCompare) {
		for(int s : intArray) if (intToCompare == s) return true;
		return false;
	}
	
	public static <T> List<T> getNonEmptyList(List<T> list) {
		return (list == null ? Collections.<T>emptyList() : list);
	}
	
	public static <T> Collection<T> getNonEmptyCollection(Collection<T> collection) {
		return (collection == null ? Collections.<T>emptyList() : collection);
	}
	
	public static <K, V> Map<K, V> getNonEmptyMap(Map<K,V> map) {
		  return (map == null ? Collections.<K,V>emptyMap() : map);
	}

	public static <T>  void unique(List<T> list, Comparator<? super T> cmp){
	   T prev = null;
	   for (Iterator<T> iter = list.iterator(); iter.hasNext(); ) {
	      T item = iter.next();
	      if (prev!=null && cmp.compare(prev, item)==0){
	         iter.remove();
	      }
	      prev = item;
	   }
	}

	public static <T> void sortUnique(List<T> list, Comparator<? super T> cmp){
		Collections.sort(list, cmp);
	   unique(list, cmp);	
	}

	public static <T extends Comparable<? super T>>  void unique(List<T> list){
	   T prev = null;
	   for (Iterator<T> iter = list.iterator(); iter.hasNext(); ) {
	      T item = iter.next();
	      if (prev!=null && prev.compareTo(item)==0){
	         iter.remove();
	      }
	      prev = item;
	   }
	}

	public static <T extends Comparable<? super T>> void sortUnique(List<T> list){
		Collections.sort(list);
		unique(list);	
	}
}
