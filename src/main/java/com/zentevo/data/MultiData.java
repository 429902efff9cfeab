package com.zentevo.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default <code>IMultiData</code>: a tree of values keyed by objects. Each key holds either a
 * leaf <code>Data</code> or another <code>IMultiData</code>; the keys keep the order in which
 * they were first set.
 * <p>
 * A <code>MultiData</code> is not a <code>Data</code>: the exporters take every
 * <code>Data</code> for a leaf. Its own value, read and written through the <code>IData</code>
 * methods, is held apart from the tree in a <code>Data</code>.
 */
public class MultiData implements IMultiData {

  /**
   * Fixed rather than computed, so adding a method does not change it. A change to the fields has
   * to stay readable under this same number.
   */
  private static final long serialVersionUID = 10000L;

  /** The tree: key -> IData. */
  private Map map = new LinkedHashMap();

  /** The own value of this tree. */
  private Data value = new Data();

  /** The object attached to this tree; not sent with it. */
  private transient Object correspondance = null;

  /**
   * Builds an empty tree with an empty own value.
   */
  public MultiData() {
    super();
  }

  //*********************
  // TREE
  //*********************

  /**
   * {@inheritDoc}
   */
  public IData getData(Object key) {
    // The cast holds for values that come in through setData, setObject and leaf. An object put
    // straight into the live map from getMap would fail here with a ClassCastException.
    return (IData) map.get(key);
  }

  /**
   * {@inheritDoc}
   */
  public void setData(Object key, IData data) {
    // A null value removes the key instead of storing null, so isKeyExist and getData agree on
    // which keys are missing.
    if (data == null) {
      map.remove(key);
    } else {
      map.put(key, data);
    }
  }

  /**
   * Returns the object held under the key: the tree itself for a sub-tree, the object of the
   * value for a leaf (the <code>String</code> of a text leaf), null for a missing key or an
   * empty leaf.
   *
   * @param key the key
   * @return the object, or null
   */
  public Object getObject(Object key) {
    IData data = getData(key);
    if (data == null) {
      return null;
    }
    // This check comes before isEmpty because isEmpty of a sub-tree reports only its own value. A
    // sub-tree with keys but no own value would otherwise read as null.
    if (data instanceof IMultiData) {
      return data;
    }
    // An empty leaf reads as null, the same as a missing key.
    if (data.isEmpty()) {
      return null;
    }
    return data.getObject();
  }

  /**
   * Holds an object under the key. An <code>IData</code> is held as it is; any other object is
   * set into the leaf of the key (created if needed), which types it by its class.
   *
   * @param key the key
   * @param object the object, null for an empty leaf
   */
  public void setObject(Object key, Object object) {
    // The IData is held as it is, not copied, so later changes made by the caller show in this
    // tree.
    if (object instanceof IData) {
      setData(key, (IData) object);
      return;
    }
    // A sub-tree under the key is dropped and replaced by a new leaf.
    leaf(key).setObject(object);
  }

  /**
   * Returns the text of the value held under the key, or null if the key is missing.
   *
   * @param key the key
   * @return the text, or null
   */
  public String getString(Object key) {
    IData data = getData(key);
    if (data == null) {
      return null;
    }
    return data.getString();
  }

  /**
   * Sets a text into the leaf of the key; a leaf already there parses it according to its type,
   * a new leaf holds it as a string.
   *
   * @param key the key
   * @param text the text
   */
  public void setString(Object key, String text) {
    leaf(key).setString(text);
  }

  /**
   * Returns the value under the key as an int (a text leaf is parsed), 0 if the key is missing.
   *
   * @param key the key
   * @return the value
   * @exception TypeMismatch the value has no int representation
   */
  public int getInt(String key) throws TypeMismatch {
    IData data = getData(key);
    if (data == null) {
      return 0;
    }
    // A sub-tree answers with its own value, not with its keys.
    return data.getInt();
  }

  /**
   * Returns the value under the key as a long (a text leaf is parsed), 0 if the key is missing.
   *
   * @param key the key
   * @return the value
   * @exception TypeMismatch the value has no long representation
   */
  public long getLong(String key) throws TypeMismatch {
    IData data = getData(key);
    if (data == null) {
      return 0;
    }
    return data.getLong();
  }

  /**
   * Returns the value under the key as a boolean (a text leaf is true for "true" or a non-zero
   * number), false if the key is missing.
   *
   * @param key the key
   * @return the value
   * @exception TypeMismatch the value has no boolean representation
   */
  public boolean getBoolean(String key) throws TypeMismatch {
    IData data = getData(key);
    if (data == null) {
      return false;
    }
    return data.getBoolean();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isKeyExist(String key) {
    // True only for keys of this tree, never for keys held in sub-trees.
    return map.containsKey(key);
  }

  /**
   * {@inheritDoc}
   */
  public Map getMap() {
    // The map is live. Puts and removes through it skip setData, so a null value or a non-IData
    // can get in.
    return map;
  }

  /**
   * Returns the live map of the sub-tree held under the key, or null if the key is missing or
   * holds a leaf.
   *
   * @param key the key
   * @return the map, or null
   */
  public Map getMap(Object key) {
    IData data = getData(key);
    // instanceof is false for null, so a missing key also gives null.
    if (data instanceof IMultiData) {
      return ((IMultiData) data).getMap();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void remove(Object key) {
    map.remove(key);
  }

  /**
   * {@inheritDoc}
   */
  public Object getCorrespondance() {
    return correspondance;
  }

  /**
   * {@inheritDoc}
   */
  public void setCorrespondance(Object correspondance) {
    this.correspondance = correspondance;
  }

  /**
   * Returns the leaf held under the key, after putting a new empty <code>Data</code> there if
   * the key is missing or holds a sub-tree.
   */
  private IData leaf(Object key) {
    IData data = getData(key);
    // Replacing a sub-tree discards all of its keys, not just its own value.
    if (data == null || data instanceof IMultiData) {
      data = new Data();
      map.put(key, data);
    }
    return data;
  }

  //*********************
  // OWN VALUE
  //*********************

  /** {@inheritDoc} */
  public void setBoolean(boolean v) {
    value.setBoolean(v);
  }

  /** {@inheritDoc} */
  public void setByte(byte v) {
    value.setByte(v);
  }

  /** {@inheritDoc} */
  public void setShort(short v) {
    value.setShort(v);
  }

  /** {@inheritDoc} */
  public void setInt(int v) {
    value.setInt(v);
  }

  /** {@inheritDoc} */
  public void setLong(long v) {
    value.setLong(v);
  }

  /** {@inheritDoc} */
  public void setTime(long v, int type) {
    value.setTime(v, type);
  }

  /** {@inheritDoc} */
  public void setFloat(float v) {
    value.setFloat(v);
  }

  /** {@inheritDoc} */
  public void setDouble(double v) {
    value.setDouble(v);
  }

  /** {@inheritDoc} */
  public void setString(String v) {
    value.setString(v);
  }

  /** {@inheritDoc} */
  public void setBooleanArray(boolean[] v) {
    value.setBooleanArray(v);
  }

  /** {@inheritDoc} */
  public void setByteArray(byte[] v) {
    value.setByteArray(v);
  }

  /** {@inheritDoc} */
  public void setShortArray(short[] v) {
    value.setShortArray(v);
  }

  /** {@inheritDoc} */
  public void setIntArray(int[] v) {
    value.setIntArray(v);
  }

  /** {@inheritDoc} */
  public void setLongArray(long[] v) {
    value.setLongArray(v);
  }

  /** {@inheritDoc} */
  public void setFloatArray(float[] v) {
    value.setFloatArray(v);
  }

  /** {@inheritDoc} */
  public void setDoubleArray(double[] v) {
    value.setDoubleArray(v);
  }

  /** {@inheritDoc} */
  public void setStringArray(String[] v) {
    value.setStringArray(v);
  }

  /** {@inheritDoc} */
  public int getValueType() {
    return value.getValueType();
  }

  /** {@inheritDoc} */
  public void setValueType(int type) {
    value.setValueType(type);
  }

  /** {@inheritDoc} */
  public void setSignedType(boolean newSigned) {
    value.setSignedType(newSigned);
  }

  /** {@inheritDoc} */
  public boolean isSignedType() {
    return value.isSignedType();
  }

  /** {@inheritDoc} */
  public boolean getBoolean() throws TypeMismatch {
    return value.getBoolean();
  }

  /** {@inheritDoc} */
  public boolean[] getBooleanArray() throws TypeMismatch {
    return value.getBooleanArray();
  }

  /** {@inheritDoc} */
  public byte getByte() throws TypeMismatch {
    return value.getByte();
  }

  /** {@inheritDoc} */
  public byte[] getByteArray() throws TypeMismatch {
    return value.getByteArray();
  }

  /** {@inheritDoc} */
  public short getShort() throws TypeMismatch {
    return value.getShort();
  }

  /** {@inheritDoc} */
  public short[] getShortArray() throws TypeMismatch {
    return value.getShortArray();
  }

  /** {@inheritDoc} */
  public int getInt() throws TypeMismatch {
    return value.getInt();
  }

  /** {@inheritDoc} */
  public int[] getIntArray() throws TypeMismatch {
    return value.getIntArray();
  }

  /** {@inheritDoc} */
  public long getLong() throws TypeMismatch {
    return value.getLong();
  }

  /** {@inheritDoc} */
  public long getTime() throws TypeMismatch {
    return value.getTime();
  }

  /** {@inheritDoc} */
  public long[] getLongArray() throws TypeMismatch {
    return value.getLongArray();
  }

  /** {@inheritDoc} */
  public float getFloat() throws TypeMismatch {
    return value.getFloat();
  }

  /** {@inheritDoc} */
  public float[] getFloatArray() throws TypeMismatch {
    return value.getFloatArray();
  }

  /** {@inheritDoc} */
  public double getDouble() throws TypeMismatch {
    return value.getDouble();
  }

  /** {@inheritDoc} */
  public double[] getDoubleArray() throws TypeMismatch {
    return value.getDoubleArray();
  }

  /** {@inheritDoc} */
  public String getString() {
    return value.getString();
  }

  /** {@inheritDoc} */
  public String[] getStringArray() throws TypeMismatch {
    return value.getStringArray();
  }

  /** {@inheritDoc} */
  public void setData(IData v) {
    value.setData(v);
  }

  /** {@inheritDoc} */
  public void setObject(Object v) throws IllegalArgumentException {
    value.setObject(v);
  }

  /** {@inheritDoc} */
  public Object getObject() {
    return value.getObject();
  }

  /** {@inheritDoc} */
  public void setDate(long v) {
    value.setDate(v);
  }

  /** {@inheritDoc} */
  public long getDate() {
    return value.getDate();
  }

  /** {@inheritDoc} */
  public boolean isEmpty() {
    // Reports the own value only, so a tree that holds keys but has no own value counts as empty.
    return value.isEmpty();
  }

  /** {@inheritDoc} */
  public int size() {
    // Counts the own value, not the keys; getMap().size() gives the number of keys.
    return value.size();
  }

  /** {@inheritDoc} */
  public void setQuality(int quality) {
    value.setQuality(quality);
  }

  /** {@inheritDoc} */
  public int getQuality() {
    return value.getQuality();
  }

  /** {@inheritDoc} */
  public void setRepublished(boolean flag) {
    value.setRepublished(flag);
  }

  /** {@inheritDoc} */
  public boolean isRepublished() {
    return value.isRepublished();
  }

  //*********************
  // OBJECT
  //*********************

  /**
   * Two trees are equal when they are of the same class and hold equal values under the same
   * keys, with equal own values.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Classes must match exactly, so a Configurator never equals a MultiData with the same
    // content, and equality stays symmetric across subclasses.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    MultiData other = (MultiData) obj;
    // LinkedHashMap equality ignores key order, so {a=1, b=2} equals {b=2, a=1}. The attached
    // object is not compared.
    return map.equals(other.map) && value.equals(other.value);
  }

  /**
   * Hash of the keys only, so that it agrees with <code>equals</code> whatever the values.
   */
  public int hashCode() {
    // Equal trees have equal key sets, so equal trees always hash alike. Trees that differ only in
    // their values collide.
    return map.keySet().hashCode();
  }

  /**
   * The tree as <code>{key=text, key={...}}</code>.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer("{");
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      Object data = entry.getValue();
      buffer.append(entry.getKey()).append('=');
      // A sub-tree prints through its own toString and nests its braces, e.g. {a=1, b={c=x}}.
      if (data instanceof IMultiData) {
        buffer.append(data.toString());
      } else {
        // Leaves print only their text, not their type, so an int 1 and a text "1" look the same.
        buffer.append(((IData) data).getString());
      }
      if (it.hasNext()) {
        buffer.append(", ");
      }
    }
    return buffer.append('}').toString();
  }
}
