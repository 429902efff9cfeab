package com.zentevo.framework.server;

import static org.junit.Assert.*;

import com.zentevo.framework.IHandler;
import com.zentevo.orb.Registry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServerProcessTest {

  @Test
  public void serverPublishesThePlcValuesAndEndsOnTheFinisherPort() throws Exception {
    Map files = new HashMap();
    // A service whose class is missing is only logged, and the other services still start.
    files.put("demo/bad.svc", "<object><type>demo</type><class_name>demo.Missing</class_name></object>");
    ServerRun server = new ServerRun(files);
    try {
      server.waitFor("object channel.channel has been created", 20000);
      String out = server.waitFor("publish plc.simu.counter = 2 (quality 1)", 20000);
      // The class-not-found message appears somewhere after the start of the output.
      assertTrue(out.indexOf("Class not found exception for demo.Missing") > 0);
    } finally {
      assertEquals(0, server.stop());
    }
  }

  @Test
  public void serverRunsOnWithAMissingServicesRootAndATakenFinisherPort() throws Exception {
    // Holding 6666 on loopback keeps the finisher from binding.
    ServerSocket taken = new ServerSocket(6666, 50, InetAddress.getByName(null));
    ServerRun server = new ServerRun(new HashMap(), "missing");
    try {
      server.waitFor("Finisher not started on 127.0.0.1:6666", 20000);
      server.waitFor("Nb of files detected under missing: 0", 20000);
      // the services of the working directory are still activated on demand
      IHandler simu = Registry.connect("127.0.0.1", 6010, "plc.simu");
      assertEquals("auto", simu.getStringValue("mode"));
    } finally {
      // The socket is closed before stop. Otherwise stop's connect would reach this socket instead
      // of the server, and stop would wait for an exit that never comes.
      taken.close();
      server.stop();
    }
  }
}
