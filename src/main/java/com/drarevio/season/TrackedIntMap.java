package com.drarevio.season;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map of integer values that records the keys whose values were set
 * for the first time or changed.
 */
public final class TrackedIntMap {

  private HashMap<Integer, Integer> values = new HashMap<Integer, Integer>();
  public ArrayList<Integer> changedKeys = new ArrayList<Integer>();
  
  /**
   * HashMap.get returns null for a missing key, and unboxing that null throws
   * NullPointerException.
   */
  public final int getValue(int index) {
    return values.get(index);
  }
  
  /**
   * Stores the value and records the key if it is new
   * or its stored value differs.
   */
  public final void put(int index, int value) {
    if(!values.containsKey(index))
    {
      values.put(index, value);
      // The list is never cleared here and can hold the same key more than once.
      changedKeys.add(index);
    }
    else
    if(values.get(index) != value)
    {
      values.put(index, value);
      changedKeys.add(index);
    }
  }
  
}
