package com.belsaria.modbus.notification;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class NotificationProtocolTest {

  private static BufferedInputStream in(byte[] bytes) {
    return new BufferedInputStream(new ByteArrayInputStream(bytes));
  }

  /** The bytes one at a time, as TCP may deliver them in several segments. */
  private static BufferedInputStream trickle(byte[] bytes) {
    return new BufferedInputStream(new ByteArrayInputStream(bytes) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }

      public synchronized int available() {
        return 0;
      }
    });
  }

  /** Sends a frame as ModbusClientNotifier does, with the given reply; returns the frame. */
  private static byte[] send(String code, Symbol[] symbols, byte[] reply, boolean expected) throws Exception {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    BufferedOutputStream out = new BufferedOutputStream(frame);
    assertEquals(expected, NotificationProtocol.notifyModbusClient(out, in(reply), new ModbusMessage(code, symbols)));
    return frame.toByteArray();
  }

  @Test
  public void updOfThreeSymbolsOfEachKindRoundTrips() throws Exception {
    Symbol[] symbols = {new Symbol("plc.p.bit", (byte) 0, 1), new Symbol("plc.p.w", (byte) 1, -2),
        new Symbol("plc.p.dw", (byte) 2, 100000)};
    byte[] frame = send("UPD", symbols, new byte[] {0, 3, 1, 1, 1}, true);
    ModbusMessage m = NotificationProtocol.receiveModbusClientNotification(in(frame));
    assertEquals("UPD", m.getCode());
    assertEquals(3, m.getLength());
    for (int i = 0; i < 3; i++) {
      assertEquals(symbols[i].getName(), m.getSymbols()[i].getName());
      assertEquals(symbols[i].getType(), m.getSymbols()[i].getType());
      assertEquals(symbols[i].getValue(), m.getSymbols()[i].getValue());
    }
    // a failed symbol in the reply fails the notification
    send("UPD", symbols, new byte[] {0, 3, 1, 0, 1}, false);
  }

  @Test
  public void aFrameAndAReplyInSeveralSegmentsAreReadWhole() throws Exception {
    Symbol[] symbols = {new Symbol("plc.p.w", (byte) 1, 300), new Symbol("plc.p.dw", (byte) 2, 100000)};
    ModbusMessage m = NotificationProtocol.receiveModbusClientNotification(trickle(send("UPD", symbols, new byte[] {0, 2, 1, 1}, true)));
    assertEquals("plc.p.dw", m.getSymbols()[1].getName());
    assertEquals(100000, m.getSymbols()[1].getValue());
    assertFalse(NotificationProtocol.resNotifyModbusClient(trickle(new byte[] {0, 2, 1, 0})));
  }

  @Test
  public void addCarriesKindAndAddressAndRemOnlyTheName() throws Exception {
    Symbol s = new Symbol("a.b", (byte) 2, 0);
    s.setAddress((short) 300);
    byte[] add = send("ADD", new Symbol[] {s}, new byte[] {0, 1, 1}, true);
    assertEquals("ADD\0\u0009\0\u0001a.b\0\u0002\u0001\u002c", new String(add, "ISO-8859-1"));
    byte[] rem = send("REM", new Symbol[] {s}, new byte[] {0, 1, 1}, true);
    assertEquals("REM\0\u0006\0\u0001a.b\0", new String(rem, "ISO-8859-1"));
  }
}
