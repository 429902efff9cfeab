package com.zentevo.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest {

  @Test
  public void convertsBetweenTypesStringsAndQuality() {
    Data text = new Data();
    text.setString("12");
    assertEquals(IData.TYPE_STRING, text.getValueType());
    assertEquals(12, text.getInt());
    text.setString("abc");
    try {
      text.getInt();
      fail("text is not an int");
    } catch (TypeMismatch expected) {
    }

    Data number = new Data();
    number.setInt(0);
    // An int-typed Data keeps its type when given text.
    number.setString("12.7");
    assertEquals(IData.TYPE_INT, number.getValueType());
    // "12.7" is rounded to 13, not truncated to 12.
    assertEquals(13, number.getInt());
    number.setSignedType(false);
    number.setString("-1");
    // With the signed type off, "-1" reads back as the unsigned 32-bit value 4294967295.
    assertEquals(4294967295L, number.getLong());

    Data odd = new Data();
    odd.setValueType(IData.TYPE_SHORT_ARRAY);
    odd.setString("ABC");
    assertEquals("ABC", odd.getString());

    Data big = new Data();
    // 2^32 does not fit in an int, and the long still reads back whole.
    big.setObject(new Long(4294967296L));
    assertEquals(4294967296L, big.getLong());

    Data a = new Data();
    Data b = new Data();
    a.setDouble(1.4);
    b.setDouble(0.6);
    assertFalse(a.equals(b));
    // Equality compares the values, however they were set, and equal Data hash alike.
    b.setObject(new Double(1.4));
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());

    Data flag = new Data();
    flag.setBoolean(true);
    // A boolean reads back as "1", not "true".
    assertEquals("1", flag.getString());

    int[] ints = { 1, 2 };
    Data array = new Data();
    array.setObject(ints);
    assertEquals(IData.TYPE_INT_ARRAY, array.getValueType());
    // Each element is followed by a space, the last one too.
    assertEquals("1 2 ", array.getString());

    assertEquals(IData.QUALITY_NOK, new Data().getQuality());
    flag.setQuality(IData.QUALITY_OK);
    // Republished is a flag kept apart from the quality, which only accepts OK and NOK.
    flag.setRepublished(true);
    assertEquals(IData.QUALITY_OK, flag.getQuality());
    assertTrue(flag.isRepublished());
    try {
      flag.setQuality(IData.QUALITY_REPUBLISHED);
      fail("only OK and NOK are qualities");
    } catch (IllegalArgumentException expected) {
    }
    try {
      flag.setTime(1, IData.TYPE_INT);
      fail("not a time type");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void timeTypesReadAndWriteTheirIecText() {
    Data date = new Data();
    // The date is packed as hex digits YYYYMMDD: 0x20240131 is D#2024-01-31.
    date.setTime(0x20240131, IData.TYPE_DATE);
    assertEquals("D#2024-01-31", date.getString());
    date.setQuality(IData.QUALITY_OK);
    date.setString("D#2024-02-29");
    assertEquals(0x20240229, date.getTime());
    // 2023 has no 29 February: the quality turns NOK and the earlier time is kept.
    date.setString("D#2023-02-29");
    assertEquals(IData.QUALITY_NOK, date.getQuality());
    assertEquals(0x20240229, date.getTime());

    Data tod = new Data();
    tod.setValueType(IData.TYPE_TOD);
    // The prefix is read in any case and written in upper case.
    tod.setString("tod#23:05:09");
    assertEquals(0x23050900, tod.getTime());
    assertEquals("TOD#23:05:09", tod.getString());

    Data dt = new Data();
    dt.setValueType(IData.TYPE_DT);
    dt.setString("DT#1999-12-31-23:59:58");
    assertEquals(0x1999123123595800L, dt.getTime());
    assertEquals("DT#1999-12-31-23:59:58", dt.getString());

    Data time = new Data();
    time.setValueType(IData.TYPE_TIME);
    time.setString("T#1h_2m3s4ms");
    // 3600000 + 120000 + 3000 + 4 = 3723004 ms; the underscore is skipped.
    assertEquals(3723004L, time.getTime());
    time.setString(time.getString());
    assertEquals(3723004L, time.getTime());
  }
}
