package com.belsaria.modbus.notification;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.Test;

public class NotificationServerTest {

  @Test
  public void aSecondStartKeepsServingAndAStopRightAfterAStartEndsTheWorker() throws Exception {
    NotificationServer server = new NotificationServer(4002);
    server.setNotificationHandler(new IModbusClientHandler() {
      public byte[] handleNotification(ModbusMessage mm) {
        return new byte[] {1};
      }
    });
    assertTrue(server.startServer());
    assertFalse(server.startServer());
    Socket modbusLite = new Socket("127.0.0.1", 4002);
    try {
      modbusLite.setSoTimeout(5000);
      modbusLite.getOutputStream().write("SST\0\u0005\0\u0001a\0\u0001".getBytes("ISO-8859-1"));
      DataInputStream reply = new DataInputStream(modbusLite.getInputStream());
      assertEquals(1, reply.readUnsignedShort());
      assertEquals(1, reply.readByte());
    } finally {
      modbusLite.close();
      server.stopServer();
    }
    server.startServer();
    server.stopServer();
    Thread[] threads = new Thread[Thread.activeCount() + 10];
    for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
      if (threads[i].getName().equals("Thread-NotificationServer")) {
        threads[i].join(5000);
        assertFalse(threads[i].isAlive());
      }
    }
  }
}
