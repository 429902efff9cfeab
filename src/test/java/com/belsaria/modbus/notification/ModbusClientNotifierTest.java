package com.belsaria.modbus.notification;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ModbusClientNotifierTest {

  @Test
  public void addIsSentAgainOnANewConnectionWhenTheFirstIsReset() throws Exception {
    // Port 0 picks a free port; the backlog lets the notifier's second connect queue.
    final ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
    Thread modbusLite = new Thread() {
      public void run() {
        try {
          Socket first = peer.accept();
          // Only part of the first frame is read before the reset.
          new DataInputStream(first.getInputStream()).readFully(new byte[7]);
          // A linger time of 0 makes close send a reset instead of an orderly end.
          first.setSoLinger(true, 0);
          first.close();
          Socket second = peer.accept();
          DataInputStream in = new DataInputStream(second.getInputStream());
          byte[] head = new byte[5];
          in.readFully(head);
          // Index 4 is the low length byte; the short frame here fits it.
          in.readFully(new byte[head[4]]);
          // Reply for one symbol: count 1, then status 1 for success.
          second.getOutputStream().write(new byte[] {0, 1, 1});
        } catch (Exception e) {
        }
      }
    };
    modbusLite.start();
    ModbusClientNotifier notifier = new ModbusClientNotifier(peer.getLocalPort());
    try {
      assertTrue(notifier.notifyAdd(new Symbol[] {new Symbol("plc.p.a", (byte) 1, 0)}));
    } finally {
      notifier.stopClient();
      peer.close();
    }
  }
}
