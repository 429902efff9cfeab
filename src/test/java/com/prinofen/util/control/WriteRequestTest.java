package com.prinofen.util.control;

import static org.junit.Assert.*;

import com.prinofen.util.control.modbus.Modbus;
import com.prinofen.util.control.umas.Umas;
import com.prinofen.util.control.xway.Unite;
import com.zentevo.data.Data;

import org.junit.Test;

public class WriteRequestTest {

  private static String hex(IMessage m, int from) {
    StringBuffer b = new StringBuffer();
    for (int i = from; i < m.getRequestLen(); i++) {
      b.append(Integer.toHexString(0x100 | (m.getRequest()[i] & 0xFF)).substring(1)).append(' ');
    }
    return b.toString().trim();
  }

  private static IMessage write(IProtocol p, String address, short value) {
    IMessage m = p.getMessage(p.getParser().parse(address), false, new Message(256));
    Data d = new Data();
    d.setShort(value);
    p.setValue(m, d);
    return m;
  }

  @Test
  public void modbusWritesARegisterWithFunction16() {
    assertEquals("10 00 09 00 01 02 04 d2", hex(write(new Modbus(), "40010", (short) 1234), 0));
  }

  @Test
  public void uniteWritesAWordWithRequest37() {
    IMessage m = write(new Unite(), "%MW10", (short) 1234);
    assertEquals((byte) 0xF9, m.getRequest()[0]);
    assertEquals("37 07 68 07 0a 00 01 00 d2 04", hex(m, 2));
  }

  @Test
  public void umasWritesAfterReadingTheObjectMapAndSignature() {
    Umas p = new Umas();
    IMessage[] connect = p.getConnectMessage(new Message(256));
    assertEquals("f9 00 5a 00 03 04", hex(connect[0], 0));
    // 7 descriptors {nb 5000, base 0, block i (13 for %MW), offset 0}
    byte[] r = connect[0].getResponse();
    int k = 0;
    for (int b : new int[] {0xF0, 1, 0x5A, 0, 0xFE, 7}) r[k++] = (byte) b;
    for (int i = 0; i < 7; i++) {
      r[k] = (byte) 0x88;
      r[k + 1] = 0x13;
      r[k + 6] = (byte) (i == 3 ? 13 : i);
      k += 12;
    }
    // signature words 1..5: checksum = word 4 + word 5
    r = connect[1].getResponse();
    k = 0;
    for (int b : new int[] {0xF0, 2, 0x5A, 0, 0xFE, 0, 0, 0, 5}) r[k++] = (byte) b;
    for (int i = 1; i <= 5; i++, k += 4) r[k] = (byte) i;
    p.setConnectParam(connect, null);

    assertEquals("f9 00 5a 00 23 09 00 00 00 01 02 0d 00 c8 00 00 00 d2 04",
        hex(write(p, "%MW100", (short) 1234), 0));
  }
}
