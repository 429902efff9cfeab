package com.zentevo.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class JniTest {

  @Test
  public void localClockGivesTheHourAndMonthOfTheDateString() {
    Jni jni = Jni.getInstance();
    String dateTime = jni.ntpGetDateTime(); // dd MM yyyy HH:mm:ss
    // Characters 3-4 are the month and 11-12 the hour.
    assertEquals(Integer.parseInt(dateTime.substring(3, 5)), jni.ntpGetMonth());
    assertEquals(Integer.parseInt(dateTime.substring(11, 13)), jni.ntpGetHours());
  }
}
