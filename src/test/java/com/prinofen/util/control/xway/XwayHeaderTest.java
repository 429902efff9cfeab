package com.prinofen.util.control.xway;

import static org.junit.Assert.*;

import com.prinofen.util.control.DriverException;

import org.junit.Test;

public class XwayHeaderTest {

  private static String header(String source, String dest) {
    NetworkProtocolXWAY npdu =
        new NetworkProtocolXWAY(AddressXWAY.parse(source), AddressXWAY.parse(dest));
    byte[] buf = new byte[npdu.headersize];
    assertEquals(buf.length, npdu.map(buf, 0));
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < buf.length; i++) {
      // 0x100 | byte forces three hex digits and substring(1) keeps the last two, so 0x0a becomes
      // "10a" and then "0a".
      b.append(Integer.toHexString(0x100 | (buf[i] & 0xFF)).substring(1)).append(' ');
    }
    return b.toString().trim();
  }

  @Test
  public void headerCarriesSourceAndDestinationStations() {
    // Source 1.10 gives f0 0a 01, with 10 as 0x0a; a three-part destination turns f0 into f1 and
    // adds two bytes, 16 being 0x10.
    assertEquals("f0 0a 01 02 00", header("1.10", "0.2"));
    assertEquals("f1 3f 01 02 00 00 10", header("1.63", "0.2.16"));
    // The rejected forms are one part, four parts, a non-number, an empty part, a trailing dot,
    // and 256, which is past a byte.
    String[] bad = {"1", "1.2.3.4", "1.x", "1..2", "1.2.", "1.256"};
    for (int i = 0; i < bad.length; i++) {
      try {
        AddressXWAY.parse(bad[i]);
        fail(bad[i] + " accepted");
      } catch (DriverException e) {
      }
    }
  }
}
