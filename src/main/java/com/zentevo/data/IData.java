package com.zentevo.data;

import java.io.Serializable;

/**
 * A typed value with its quality, exchanged between the drivers, the services and the
 * processes.
 */
public interface IData extends Serializable {

  /** Types of the value. */
  int TYPE_NULL = 0;
  /**
   * Each array type is its scalar type plus one, e.g. TYPE_INT 8 and TYPE_INT_ARRAY 9. So every
   * array type from TYPE_BOOLEAN_ARRAY to TYPE_STRING_ARRAY is odd. TYPE_NULL and TYPE_OBJECT have
   * no array partner.
   */
  int TYPE_OBJECT = 1;
  int TYPE_BOOLEAN = 2;
  int TYPE_BOOLEAN_ARRAY = 3;
  int TYPE_BYTE = 4;
  int TYPE_BYTE_ARRAY = 5;
  int TYPE_SHORT = 6;
  int TYPE_SHORT_ARRAY = 7;
  int TYPE_INT = 8;
  int TYPE_INT_ARRAY = 9;
  int TYPE_LONG = 10;
  int TYPE_LONG_ARRAY = 11;
  int TYPE_FLOAT = 12;
  int TYPE_FLOAT_ARRAY = 13;
  int TYPE_DOUBLE = 14;
  int TYPE_DOUBLE_ARRAY = 15;
  /**
   * A new text leaf is held as this type. setString on a value that already has a type parses the
   * text by that type instead, so setting text does not by itself make a value TYPE_STRING.
   */
  int TYPE_STRING = 16;
  int TYPE_STRING_ARRAY = 17;
  /**
   * The four time types from here on are the only ones the setTime contract names, and each of
   * them holds its value as a long.
   */
  int TYPE_DATE = 18;
  int TYPE_TOD = 19;
  int TYPE_DT = 20;
  int TYPE_TIME = 21;

  /** Quality bits: the value is bad, good, or published again to a new subscriber. */
  int QUALITY_NOK = 0;
  /**
   * Zero has no bit set, so a value with quality 0 is bad.
   */
  int QUALITY_OK = 1;
  /**
   * 4 shares no bit with QUALITY_OK, so a good republished value can carry both, 1 | 4 = 5.
   * setRepublished handles this bit apart from setQuality.
   */
  int QUALITY_REPUBLISHED = 4;

  /** Sets a boolean value. */
  void setBoolean(boolean value);

  /** Sets a byte value. */
  void setByte(byte value);

  /** Sets a short value. */
  void setShort(short value);

  /** Sets an int value. */
  void setInt(int value);

  /** Sets a long value. */
  void setLong(long value);

  /** Sets a time value of one of the types TYPE_DATE, TYPE_TOD, TYPE_DT, TYPE_TIME. */
  void setTime(long value, int type);

  /** Sets a float value. */
  void setFloat(float value);

  /** Sets a double value. */
  void setDouble(double value);

  /** Sets the value from its text, parsed according to the current type. */
  void setString(String value);

  /** Sets a boolean array. */
  void setBooleanArray(boolean[] value);

  /** Sets a byte array. */
  void setByteArray(byte[] value);

  /** Sets a short array. */
  void setShortArray(short[] value);

  /** Sets an int array. */
  void setIntArray(int[] value);

  /** Sets a long array. */
  void setLongArray(long[] value);

  /** Sets a float array. */
  void setFloatArray(float[] value);

  /** Sets a double array. */
  void setDoubleArray(double[] value);

  /** Sets a string array. */
  void setStringArray(String[] value);

  /** Returns the type of the value, one of the TYPE_ constants. */
  int getValueType();

  /** Sets the type of the value. */
  void setValueType(int value);

  /** Sets whether integer values are signed. */
  void setSignedType(boolean newSigned);

  /** Tells whether integer values are signed. */
  boolean isSignedType();

  /** Returns the value as a boolean. */
  boolean getBoolean() throws TypeMismatch;

  /** Returns the value as a boolean array. */
  boolean[] getBooleanArray() throws TypeMismatch;

  /** Returns the value as a byte. */
  byte getByte() throws TypeMismatch;

  /** Returns the value as a byte array. */
  byte[] getByteArray() throws TypeMismatch;

  /** Returns the value as a short. */
  short getShort() throws TypeMismatch;

  /** Returns the value as a short array. */
  short[] getShortArray() throws TypeMismatch;

  /** Returns the value as an int. */
  int getInt() throws TypeMismatch;

  /** Returns the value as an int array. */
  int[] getIntArray() throws TypeMismatch;

  /** Returns the value as a long. */
  long getLong() throws TypeMismatch;

  /** Returns the value as a time. */
  long getTime() throws TypeMismatch;

  /** Returns the value as a long array. */
  long[] getLongArray() throws TypeMismatch;

  /** Returns the value as a float. */
  float getFloat() throws TypeMismatch;

  /** Returns the value as a float array. */
  float[] getFloatArray() throws TypeMismatch;

  /** Returns the value as a double. */
  double getDouble() throws TypeMismatch;

  /** Returns the value as a double array. */
  double[] getDoubleArray() throws TypeMismatch;

  /** Returns the value as text. */
  String getString();

  /** Returns the value as a string array. */
  String[] getStringArray() throws TypeMismatch;

  /** Copies the value and quality of another IData. */
  void setData(IData value);

  /** Sets the value from an object, typed by its class. */
  void setObject(Object value) throws IllegalArgumentException;

  /** Returns the value as an object. */
  Object getObject();

  /** Sets a date value. */
  void setDate(long value);

  /** Returns the value as a date. */
  long getDate();

  /** Tells whether no value is held. */
  boolean isEmpty();

  /** Returns the number of elements of the value. */
  int size();

  /** Sets the quality, QUALITY_OK or QUALITY_NOK. */
  void setQuality(int value);

  /** Returns the quality, QUALITY_OK or QUALITY_NOK. */
  int getQuality();

  /** Marks the value as republished. */
  void setRepublished(boolean flag);

  /** Tells whether the value is republished. */
  boolean isRepublished();
}
