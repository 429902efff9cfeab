package com.prinofen.util.sdkxway.JNIAccess;

import static org.junit.Assert.*;

import org.junit.Test;

public class XwayStringTest {

  @Test
  public void parsesHexLocators() throws Exception {
    // The parts are hex, so A is 10, 1f is 31, and fe fits a byte as 0xFE.
    assertArrayEquals(new int[] {10, 31, 3}, new XwayString("A.1f.3").GetIntArray());
    assertArrayEquals(new byte[] {0, (byte) 0xFE}, new XwayString("0.fe").GetByteArray());
  }

  @Test
  public void rejectsBadLocators() {
    // The bad forms include an empty string, an empty part, a trailing dot and a non-hex digit.
    String[] bad = {"", "1..2", "1.", "123", "1.g"};
    for (int i = 0; i < bad.length; i++) {
      try {
        new XwayString(bad[i]).GetIntArray();
        fail("accepted " + bad[i]);
      } catch (XwayStringException e) {
        // expected
      }
    }
  }
}
