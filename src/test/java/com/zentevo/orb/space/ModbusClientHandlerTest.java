package com.zentevo.orb.space;

import static org.junit.Assert.*;

import com.belsaria.modbus.notification.ModbusMessage;
import com.belsaria.modbus.notification.NotificationProtocol;
import com.belsaria.modbus.notification.Symbol;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.server.ServerRun;
import com.zentevo.orb.Registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The server with modbuslite=true and hardware=ETG, the test acting as the ModbusLite process:
 * it listens on 127.0.0.1:4001 and connects to 4002.
 */
public class ModbusClientHandlerTest {

  private static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
  }

  @Test
  public void modbusLiteGetsTheNamespaceSubscribesAndWritesAValue() throws Exception {
    Map files = new HashMap();
    files.put("factorycast.properties",
        read("settings/factorycast.properties").replace("modbuslite=false", "modbuslite=true\nhardware=ETG"));
    String plc = read("settings/plc/simu.plc");
    files.put("plc/simu.plc", plc.indexOf("<VALUE>") > 0 ? plc.replace("<VALUE>", "<VALUE><setpoint>0</setpoint>")
        : plc.replace("</CONTROLS>", "</CONTROLS>\n\t<VALUE><setpoint>0</setpoint></VALUE>"));
    ServerSocket modbusLite = new ServerSocket(4001, 5, InetAddress.getByName("127.0.0.1"));
    modbusLite.setSoTimeout(20000);
    ServerRun server = new ServerRun(files);
    Socket notifier = null;
    Socket notification = null;
    try {
      notifier = modbusLite.accept();
      notifier.setSoTimeout(10000);
      DataInputStream fromServer = new DataInputStream(notifier.getInputStream());
      BufferedOutputStream toServer = new BufferedOutputStream(notifier.getOutputStream());

      // ADD: every variable of namespace.dat with its kind and Modbus address
      byte[] add = new byte[5];
      fromServer.readFully(add);
      assertEquals("ADD", new String(add, 0, 3));
      byte[] body = new byte[((add[3] & 0xFF) << 8) | (add[4] & 0xFF)];
      fromServer.readFully(body);
      String text = new String(body, "ISO-8859-1");
      assertEquals(3, body[1]);
      assertTrue(text, text.indexOf("plc.simu.counter\0\u0001\0\u0001") > 0);
      assertTrue(text, text.indexOf("plc.simu.level\0\u0002\0\n") > 0);
      assertTrue(text, text.indexOf("plc.simu.pump\0\0\0\u0001") > 0);
      NotificationProtocol.resNotificationHandler(toServer, new byte[] {1, 1, 1});

      server.waitFor("START DONE for Service :simu", 20000);
      notification = new Socket("127.0.0.1", 4002);
      notification.setSoTimeout(10000);
      OutputStream sst = notification.getOutputStream();
      sst.write("SST\0\u0024\0\u0002plc.simu.counter\0\u0001plc.simu.level\0\u0001".getBytes("ISO-8859-1"));
      sst.flush();
      DataInputStream reply = new DataInputStream(notification.getInputStream());
      assertEquals(2, reply.readUnsignedShort());
      assertEquals(1, reply.readByte());
      assertEquals(1, reply.readByte());

      // the subscribed values arrive as UPD, in the kinds ADD gave them
      Map kinds = new HashMap();
      BufferedInputStream updates = new BufferedInputStream(fromServer);
      while (kinds.size() < 2) {
        ModbusMessage upd = NotificationProtocol.receiveModbusClientNotification(updates);
        assertEquals("UPD", upd.getCode());
        NotificationProtocol.resNotificationHandler(toServer, new byte[] {1});
        kinds.put(upd.getSymbol().getName(), Integer.valueOf(upd.getSymbol().getType()));
      }
      assertEquals(Integer.valueOf(1), kinds.get("plc.simu.counter"));
      assertEquals(Integer.valueOf(2), kinds.get("plc.simu.level"));

      // UPD from ModbusLite writes the value into the PLC service
      Symbol setpoint = new Symbol("plc.simu.setpoint", (byte) 2, 42);
      assertTrue(NotificationProtocol.notifyModbusClient(new BufferedOutputStream(sst),
          new BufferedInputStream(reply), new ModbusMessage("UPD", setpoint)));
      IHandler service = Registry.connect("127.0.0.1", 6010, "plc.simu");
      assertEquals("42", service.getStringValue("setpoint"));
    } finally {
      if (notification != null) {
        notification.close();
      }
      if (notifier != null) {
        notifier.close();
      }
      modbusLite.close();
      assertEquals(0, server.stop());
    }
  }
}
