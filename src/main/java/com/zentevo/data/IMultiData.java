package com.zentevo.data;

import java.util.Map;

/**
 * A tree of values: each key holds an <code>IData</code>, either a leaf value or another
 * <code>IMultiData</code>. A missing key reads as null (0 or false for the numeric and
 * boolean getters).
 */
public interface IMultiData extends IData {

  /** Returns the value held under the key, or null. */
  IData getData(Object key);

  /** Holds the value under the key; a null value removes the key. */
  void setData(Object key, IData value);

  /** Returns the object of the value held under the key, or null. */
  Object getObject(Object key);

  /** Holds an object under the key. */
  void setObject(Object key, Object value);

  /** Returns the text of the value held under the key, or null. */
  String getString(Object key);

  /** Holds a text under the key. */
  void setString(Object key, String value);

  /** Returns the value under the key as an int, 0 if missing. */
  int getInt(String key);

  /** Returns the value under the key as a long, 0 if missing. */
  long getLong(String key);

  /** Returns the value under the key as a boolean, false if missing. */
  boolean getBoolean(String key);

  /** Tells whether a value is held under the key. */
  boolean isKeyExist(String key);

  /** Returns the live map of keys to values. */
  Map getMap();

  /** Returns the map of the tree held under the key, or null. */
  Map getMap(Object key);

  /** Removes the value held under the key. */
  void remove(Object key);

  /** Returns the object attached to this tree, e.g. the control built from it. */
  Object getCorrespondance();

  /** Attaches an object to this tree. */
  void setCorrespondance(Object correspondance);
}
